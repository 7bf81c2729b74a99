/*
 * Holds one public message string in a class marked as an injectable bean, with no other
 * behaviour.
 */
package com.velteno.liboffers.test;

import com.googlecode.androidannotations.annotations.EBean;

@EBean
public class InjectedBean {
	public String message = "This is a test class for IoC memory management tests to ensure that the memory is released correctly when the bean is disposed of.";
}
