/*
 * Declares a bean whose single public InjectedBean field is filled by injection.
 */
package com.velteno.liboffers.test;

import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;

@EBean
public class InjectedIntoBean
{
    @Bean
    public InjectedBean injectedBean;
}
