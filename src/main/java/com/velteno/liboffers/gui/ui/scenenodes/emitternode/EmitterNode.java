package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * A scene node which emits particles (such as the splash of a popped bubble) for a limited time.
 */
public interface EmitterNode extends SceneNode
{
	/**
	 * Where the particles are emitted from.
	 */
	public enum EmitterType
	{
		/** All particles start at the emitter's position */
		ET_POINT
	}
}
