// Stand-in for Restlet's org.restlet.data.Language.
package org.restlet.data;

public class Language {
	private final String name;

	/**
	 * Equality is identity here; Restlet's Language compares names, ignoring case.
	 */
	public Language(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
