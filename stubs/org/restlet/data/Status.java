// Stand-in for Restlet's org.restlet.data.Status: an HTTP status code (1001: the connection failed).
package org.restlet.data;

public class Status {
	public static final int CONNECTOR_ERROR_CONNECTION = 1001;

	private final int code;

	public Status(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "Status " + code;
	}
}
