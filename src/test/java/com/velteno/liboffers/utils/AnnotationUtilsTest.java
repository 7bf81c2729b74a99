/*
 * Checks that AnnotationUtils clears a bean that was injected into an object.
 */
package com.velteno.liboffers.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velteno.liboffers.test.InjectedIntoBean;
import com.velteno.liboffers.test.InjectedIntoBean_;

@RunWith(RobolectricTestRunner.class)
public class AnnotationUtilsTest {

	@Test
	public void releasesTheBeansInjectedIntoAnObject() {
		InjectedIntoBean bean = InjectedIntoBean_.getInstance_(RuntimeEnvironment.getApplication());
		assertNotNull(bean.injectedBean);

		// The generated InjectedIntoBean_ class is passed along with the instance whose fields are
		// cleared.
		AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(bean, InjectedIntoBean_.class);

		assertNull(bean.injectedBean);
	}
}
