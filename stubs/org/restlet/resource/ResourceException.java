// Stand-in for Restlet's org.restlet.resource.ResourceException: a call that did not succeed, with its status.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {
	private final Status status;

	public ResourceException(int code, Throwable cause) {
		super("Status " + code, cause);
		this.status = new Status(code);
	}

	public Status getStatus() {
		return status;
	}
}
