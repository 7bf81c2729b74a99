// Stand-in for Restlet's org.restlet.Client (Restlet is not served by a registry): the client connector type.
package org.restlet;

public class Client {
}
