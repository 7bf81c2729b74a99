package com.velteno.liboffers.gui.ui.scenegraph;

/** Protocol which defines all functions which are called by Scenegraph */
public interface ScenegraphDelegate
{
    /** Callback method called when a node has been added to the scenegraph
      * @param node Node which has been added to the scenegraph */
    void OnNodeAdded (SceneNode node);
}
