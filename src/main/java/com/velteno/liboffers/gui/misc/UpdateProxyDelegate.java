/*
 * Single-method callback through which an implementer performs its update step.
 */
package com.velteno.liboffers.gui.misc;

public interface UpdateProxyDelegate {
	
	void doUpdate();
}
