/* Stand-in for the APM agent's API, written for this build from its callers; not packaged. */
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection on the application's objects, which the extension does not compile against. */
public class ReflectionUtils {

	public static Object invokeMethodOnObject(Object object, String methodName, boolean publicModifier, IModuleFeedbackChannel feedback) throws Exception {
		return invokeMethodOnObject(object, methodName, new String[0], new Object[0], publicModifier, feedback);
	}

	/** The parameter types are given by class name and loaded by name. */
	public static Object invokeMethodOnObject(Object object, String methodName, String[] parameterTypes, Object[] args,
			boolean publicModifier, IModuleFeedbackChannel feedback) throws Exception {
		Class<?>[] types = new Class<?>[parameterTypes.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = Class.forName(parameterTypes[i], false, object.getClass().getClassLoader());
		}
		Method method = publicModifier ? object.getClass().getMethod(methodName, types)
				: object.getClass().getDeclaredMethod(methodName, types);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	public static Object getFieldValueOfObject(Class<?> clazz, Object object, String fieldName) throws Exception {
		return getFieldValueFromClass(object, clazz, fieldName, false);
	}

	public static Object getFieldValueFromClass(Object object, Class<?> clazz, String fieldName, boolean publicModifier) throws Exception {
		Field field = publicModifier ? clazz.getField(fieldName) : clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(object);
	}
}
