/*
 * Callback a view controller's owner receives once cleanup has finished.
 */
package com.velteno.liboffers.gui.renderer;

public interface ViewControllerDelegate {

    public void onViewControllerCleanupComplete();
}
