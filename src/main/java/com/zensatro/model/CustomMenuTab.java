/*
 * Identifier-value pair; toString renders it as "ID: x, Value: y".
 */
package com.zensatro.model;

public class CustomMenuTab {
	
	public String identifier;
	public String value;
	
	@Override
	public String toString() {
		return String.format("ID: %s, Value: %s", identifier, value);
	}

}
