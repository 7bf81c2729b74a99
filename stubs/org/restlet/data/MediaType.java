// Stand-in for Restlet's org.restlet.data.MediaType.
package org.restlet.data;

public class MediaType {
	public static final MediaType APPLICATION_JSON = new MediaType("application/json");

	/**
	 * Equality is identity here; Restlet's MediaType compares by name and parameters.
	 */
	private final String name;

	public MediaType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
