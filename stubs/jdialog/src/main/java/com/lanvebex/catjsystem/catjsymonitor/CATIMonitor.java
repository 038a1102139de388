package com.lanvebex.catjsystem.catjsymonitor;

/**
 * Stand-in for the dialog framework: a monitor that traces text and exceptions.
 */
public interface CATIMonitor
{
	public void traceText(String text);

	public void traceException(String text, Exception exception);
}
