package com.lanvebex.catjsystem.catjsymonitor;

/**
 * Stand-in for the dialog framework: gives monitors that print on standard output, each line
 * prefixed by the monitor's name.
 */
public class CATMonitorManager
{
	public static CATIMonitor get(final String name)
	{
		return new CATIMonitor()
		{
			public void traceText(String text)
			{
				System.out.println("[" + name + "] " + text);
			}

			public void traceException(String text, Exception exception)
			{
				System.out.println("[" + name + "] " + text + " " + exception);
			}
		};
	}
}
