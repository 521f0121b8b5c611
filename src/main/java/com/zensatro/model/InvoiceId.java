/*
 * Holds a single invoice id with a getter and setter.
 */
package com.zensatro.model;

public class InvoiceId {
	
	private int invoice_id;

	public int getInvoice_id() {
		return invoice_id;
	}

	public void setInvoice_id(int invoice_id) {
		this.invoice_id = invoice_id;
	}
	
	
}
