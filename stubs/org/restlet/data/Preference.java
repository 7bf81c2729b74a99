// Stand-in for Restlet's org.restlet.data.Preference.
package org.restlet.data;

public class Preference<T> {
	/**
	 * There is no quality weight here, unlike Restlet's Preference, which defaults it to 1.
	 */
	private final T metadata;

	public Preference(T metadata) {
		this.metadata = metadata;
	}

	public T getMetadata() {
		return metadata;
	}
}
