// Stand-in for Restlet's org.restlet.engine.header.Header: the element type of a request's header Series.
package org.restlet.engine.header;

public class Header {
}
