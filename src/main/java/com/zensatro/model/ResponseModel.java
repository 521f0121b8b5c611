package com.zensatro.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Outcome of a web service call: the HTTP status, the parsed result or the error body.
 *
 */
public class ResponseModel {

	private transient int statusCode;
	private transient Object result;
	private transient String error = "";

	public ResponseModel() {
	}

	/**
	 * @return true when the server answered 2xx and no error was set.
	 */
	public boolean isValid() {
		return statusCode >= 200 && statusCode < 300 && error.length() == 0;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the raw error body, never null.
	 */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error == null ? "" : error;
	}

	/**
	 * @return the "error" text of a JSON error body, or the raw body.
	 */
	public String getErrorMessage() {
		try {
			JsonElement json = JsonParser.parseString(error);
			if (json.isJsonObject() && json.getAsJsonObject().has("error")) {
				return json.getAsJsonObject().get("error").getAsString();
			}
		} catch (RuntimeException e) {
			// not JSON: the raw body is the message
		}
		return error;
	}

	@Override
	public String toString() {
		return "status : " + statusCode + ", result : " + result + ", error : " + error;
	}
}
