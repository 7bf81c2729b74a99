// Stand-in for Restlet's org.restlet.ext.jackson.JacksonConverter: turns JSON into objects
// through the project's own JacksonRepresentation.
package org.restlet.ext.jackson;

import java.io.IOException;

import org.restlet.representation.Representation;

public class JacksonConverter {
	public <T> T toObject(Representation source, Class<T> target) throws IOException {
		return new JacksonRepresentation<T>(source, target).getObject();
	}
}
