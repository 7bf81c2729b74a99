// Stand-in for Restlet's org.restlet.engine.Engine: the registry of converters and client connectors.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Client;
import org.restlet.ext.jackson.JacksonConverter;

public class Engine {
	private static final Engine INSTANCE = new Engine();

	/**
	 * Both lists start empty, unlike Restlet's Engine, which registers the helpers it finds.
	 */
	private final List<JacksonConverter> registeredConverters = new CopyOnWriteArrayList<JacksonConverter>();
	private final List<ConnectorHelper<Client>> registeredClients = new CopyOnWriteArrayList<ConnectorHelper<Client>>();

	public static Engine getInstance() {
		return INSTANCE;
	}

	public List<JacksonConverter> getRegisteredConverters() {
		return registeredConverters;
	}

	public List<ConnectorHelper<Client>> getRegisteredClients() {
		return registeredClients;
	}
}
