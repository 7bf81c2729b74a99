// Stand-in for Google Play services' analytics HitBuilders: build() gives the hit's parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	private static class HitBuilder<T extends HitBuilder<T>> {
		final Map<String, String> hit = new HashMap<String, String>();

		HitBuilder(String type) {
			hit.put("&t", type);
		}

		@SuppressWarnings("unchecked")
		public T setCustomDimension(int index, String dimension) {
			hit.put("&cd" + index, dimension);
			return (T) this;
		}

		/**
		 * Copies only the parameters set here; the library's build() also adds any products,
		 * promotions and impressions.
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put("&ev", Long.toString(value));
			return this;
		}
	}
}
