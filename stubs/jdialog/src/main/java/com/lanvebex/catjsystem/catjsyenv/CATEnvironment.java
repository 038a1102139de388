package com.lanvebex.catjsystem.catjsyenv;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the dialog framework: an environment is the properties file NAME.properties on the
 * class path.
 */
public class CATEnvironment
{
	private Properties	_values	= new Properties();

	public CATEnvironment(String name) throws IOException
	{
		if (name == null)
			throw new IOException("No environment name");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = CATEnvironment.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(name + ".properties");
		if (in == null)
			throw new IOException("Environment " + name + ".properties not found on the class path");
		try
		{
			_values.load(in);
		}
		finally
		{
			in.close();
		}
	}

	public String getValue(String key, String defaultValue)
	{
		return _values.getProperty(key, defaultValue);
	}
}
