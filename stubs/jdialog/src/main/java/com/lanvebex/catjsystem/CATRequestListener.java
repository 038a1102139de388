package com.lanvebex.catjsystem;

/**
 * Stand-in for the dialog framework: an object that lives for one request of a session. The
 * session starts it when it is added and stops it at the end of the request.
 */
public interface CATRequestListener
{
	public void start(CATSession session);

	public void stop(CATSession session);
}
