// Stand-in for Restlet's org.restlet.representation.WriterRepresentation: a body written as characters.
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

public abstract class WriterRepresentation extends Representation {
	public WriterRepresentation(MediaType mediaType) {
		super(mediaType);
	}

	@Override
	public InputStream getStream() throws IOException {
		// Buffers the whole body in memory as UTF-8 before returning; Restlet's streams it.
		StringWriter writer = new StringWriter();
		write(writer);
		return new ByteArrayInputStream(writer.toString().getBytes(StandardCharsets.UTF_8));
	}
}
