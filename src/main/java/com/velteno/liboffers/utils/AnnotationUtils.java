package com.velteno.liboffers.utils;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Releases what the AndroidAnnotations generated classes hold on to, so that
 * the next getInstance_() builds fresh beans.
 */
public final class AnnotationUtils {

	private AnnotationUtils() {
	}

	/**
	 * Releases the generated class's static singleton instance, and the beans
	 * injected into the object (and, in turn, into those beans).
	 * @param annotatedObject the bean whose injected beans are released
	 * @param generatedClass the generated X_ class of the bean
	 */
	public static void releaseStaticPropertiesForAnnotatedObject(Object annotatedObject, Class<?> generatedClass) {
		release(annotatedObject, generatedClass, new IdentityHashMap<Object, Boolean>());
	}

	private static void release(Object annotatedObject, Class<?> generatedClass, Map<Object, Boolean> released) {
		if (annotatedObject != null && released.put(annotatedObject, Boolean.TRUE) != null) {
			return;
		}

		// the singleton's static instance
		for (Field field : generatedClass.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && generatedClass.isAssignableFrom(field.getType())) {
				clearField(field, null);
			}
		}

		if (annotatedObject == null) {
			return;
		}

		// the injected beans: @Bean is not kept at run time, but each bean is an instance of a generated class
		for (Class<?> clazz = generatedClass; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				field.setAccessible(true);
				Object bean;
				try {
					bean = field.get(annotatedObject);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (bean != null && isGeneratedBean(bean.getClass())) {
					release(bean, bean.getClass(), released);
					clearField(field, annotatedObject);
				}
			}
		}
	}

	private static boolean isGeneratedBean(Class<?> clazz) {
		try {
			return Modifier.isStatic(clazz.getMethod("getInstance_", Context.class).getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static void clearField(Field field, Object target) {
		try {
			field.setAccessible(true);
			field.set(target, null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to release " + field, e);
		}
	}
}
