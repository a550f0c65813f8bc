/*
 * Builds screen objects by reflection through a public constructor that takes a Context and a
 * Bundle, casting the result to a function view or a base screen.
 */
package com.talnotor.vinson.app;

import android.content.Context;
import android.os.Bundle;

import com.talnotor.vinson.ui.function.BaseFunctionView;
import com.talnotor.vinson.ui.init.BaseScreen;

import java.lang.reflect.InvocationTargetException;

public final class ScreenFactory {
	
	/**
	 * Any failure, including a wrong cast or a missing constructor, is printed and rethrown as an
	 * InstantiationError naming the class.
	 */
	public static BaseFunctionView createScreen(Class screenClass, Context context, Bundle args) {
		try {
	    return (BaseFunctionView) screenClass.getConstructor(Context.class, Bundle.class).newInstance(context, args);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new InstantiationError("Unable to instantiate function " + screenClass.getSimpleName());
		}
	}
	
	/**
	 * Each checked reflection exception is wrapped in a RuntimeException; a failed cast is not
	 * caught and propagates as is.
	 */
	public static BaseScreen createDialog(Class screenClass, Context context, Bundle args) {
		try {
	    return (BaseScreen) screenClass.getConstructor(Context.class, Bundle.class).newInstance(context, args);
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		} catch (InvocationTargetException ex) {
			throw new RuntimeException(ex);
		} catch (InstantiationException ex) {
			throw new RuntimeException(ex);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
}
