/*
 * Holds one shared resource bundle named shutdown_cmd: setInstance replaces it for a given locale,
 * getInstance loads the default-locale bundle on first use, and getMyString looks keys up in it.
 */
package com.gx.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Bundle extends PropertyResourceBundle
{
	private static ResourceBundle instance = null;

	public Bundle(InputStream is) throws IOException
	{
		super(is);
	}

	public static ResourceBundle setInstance(Locale loc)
	{
		instance = ResourceBundle.getBundle("shutdown_cmd", loc);
		return instance;
	}
	public static ResourceBundle getInstance()
	{
		if (null == instance)
			instance = ResourceBundle.getBundle("shutdown_cmd");
		return instance;
	}
	public static String getMyString(String Key)
	{
		// A key absent from the bundle raises MissingResourceException.
		return getInstance().getString(Key);
	}
}
