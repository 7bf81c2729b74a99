/*
 * An AndroidAnnotations bean with no members; it holds no state and does nothing.
 */
package com.velteno.liboffers.utils;

import com.googlecode.androidannotations.annotations.EBean;

@EBean
public class PackageUtils {
}
