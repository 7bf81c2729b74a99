// Stand-in for Restlet's org.restlet.util.Series: named values, such as the headers of a request.
package org.restlet.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Series<T> {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public Series(Class<T> entryClass) {
	}

	public void set(String name, String value) {
		values.put(name, value);
	}

	public Map<String, String> getValuesMap() {
		return values;
	}
}
