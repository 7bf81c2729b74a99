// Stand-in for Restlet's org.restlet.ext.httpclient.HttpClientHelper: the HTTP client connector.
// ClientResource speaks HTTP through java.net.HttpURLConnection.
package org.restlet.ext.httpclient;

import org.restlet.Client;
import org.restlet.engine.ConnectorHelper;

public class HttpClientHelper extends ConnectorHelper<Client> {
	public HttpClientHelper(Client client) {
		getProtocols().add("HTTP");
		getProtocols().add("HTTPS");
	}
}
