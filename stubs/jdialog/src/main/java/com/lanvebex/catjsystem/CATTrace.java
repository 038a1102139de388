package com.lanvebex.catjsystem;

/**
 * Stand-in for the dialog framework: a named trace that prints its lines on standard output.
 */
public class CATTrace
{
	private String	_name;

	private CATTrace(String name)
	{
		_name = name;
	}

	public static CATTrace getTrace(String name)
	{
		return new CATTrace(name);
	}

	public void println(String text)
	{
		System.out.println("[" + _name + "] " + text);
	}
}
