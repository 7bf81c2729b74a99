// Stand-in for Restlet's org.restlet.representation.Representation: a body and its media type.
package org.restlet.representation;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.restlet.data.MediaType;

public abstract class Representation {
	/**
	 * Final here; Restlet's Representation can change it with setMediaType.
	 */
	private final MediaType mediaType;

	protected Representation(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public abstract InputStream getStream() throws IOException;

	public abstract void write(Writer writer) throws IOException;
}
