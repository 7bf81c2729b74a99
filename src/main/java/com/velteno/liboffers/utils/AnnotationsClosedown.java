/*
 * Defines one callback that takes no arguments and returns nothing, for implementers to supply.
 */
package com.velteno.liboffers.utils;

public interface AnnotationsClosedown
{
	void annotationsClosedown();
}
