// Stand-in for Restlet's org.restlet.resource.ClientResource: a small working replacement.
// get(Class) makes a real HTTP GET through java.net.HttpURLConnection to the base URL plus the added
// segments and query parameters, when a registered client connector speaks its protocol, with the request's headers and Accept-Language, and turns the answer
// into the asked class through the registered JacksonConverter (String.class gives the body text).
// An answer that is not 2xx throws ResourceException with its status. It makes no retries of its own.
package org.restlet.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Client;
import org.restlet.data.ClientInfo;
import org.restlet.data.Language;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Status;
import org.restlet.engine.ConnectorHelper;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.representation.Representation;
import org.restlet.representation.WriterRepresentation;
import org.restlet.util.Series;

public class ClientResource {
	private final StringBuilder path;
	private final StringBuilder query = new StringBuilder();
	private final Map<String, Object> requestAttributes = new HashMap<String, Object>();
	private final ClientInfo clientInfo = new ClientInfo();

	public ClientResource(String uri) {
		path = new StringBuilder(uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri);
	}

	public void addSegment(String segment) {
		path.append('/').append(encode(segment).replace("+", "%20"));
	}

	public void addQueryParameter(String name, String value) {
		query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
	}

	public Map<String, Object> getRequestAttributes() {
		return requestAttributes;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	/**
	 * Always 0 here; Restlet's ClientResource defaults to 2 retry attempts.
	 */
	public int getRetryAttempts() {
		return 0;
	}

	/**
	 * Always 0 here; Restlet's default delay between retries is 2000 ms.
	 */
	public long getRetryDelay() {
		return 0;
	}

	public <T> T get(Class<T> resultClass) throws ResourceException {
		final String body;
		final String contentType;
		try {
			URL url = new URL(path.toString() + query);
			if (!speaksProtocol(url.getProtocol())) {
				throw new ResourceException(Status.CONNECTOR_ERROR_CONNECTION, null);
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Accept", MediaType.APPLICATION_JSON.toString());
			Series<?> headers = (Series<?>) requestAttributes.get("org.restlet.http.headers");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.getValuesMap().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			StringBuilder languages = new StringBuilder();
			for (Preference<Language> language : clientInfo.getAcceptedLanguages()) {
				languages.append(languages.length() == 0 ? "" : ",").append(language.getMetadata().getName());
			}
			if (languages.length() > 0) {
				connection.setRequestProperty("Accept-Language", languages.toString());
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				connection.disconnect();
				throw new ResourceException(code, null);
			}
			contentType = connection.getContentType();
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new ResourceException(Status.CONNECTOR_ERROR_CONNECTION, e);
		}

		if (resultClass == String.class) {
			return resultClass.cast(body);
		}
		Representation representation = new WriterRepresentation(new MediaType(contentType)) {
			@Override
			public void write(Writer writer) throws IOException {
				writer.write(body);
			}
		};
		for (JacksonConverter converter : Engine.getInstance().getRegisteredConverters()) {
			try {
				return converter.toObject(representation, resultClass);
			} catch (IOException e) {
				throw new ResourceException(422, e);
			}
		}
		return null;
	}

	private static boolean speaksProtocol(String protocol) {
		for (ConnectorHelper<Client> client : Engine.getInstance().getRegisteredClients()) {
			if (client.getProtocols().contains(protocol.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
