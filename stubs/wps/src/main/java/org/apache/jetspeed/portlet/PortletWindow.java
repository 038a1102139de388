package org.apache.jetspeed.portlet;

/**
 * Stand-in for the legacy portal API: the window of a portlet on the page.
 */
public class PortletWindow
{
	public static class State
	{
		public static final State	NORMAL		= new State("NORMAL");
		public static final State	MINIMIZED	= new State("MINIMIZED");
		public static final State	MAXIMIZED	= new State("MAXIMIZED");

		private String				_name;

		private State(String name)
		{
			_name = name;
		}

		public static State valueOf(String name)
		{
			return MAXIMIZED._name.equals(name) ? MAXIMIZED : MINIMIZED._name.equals(name) ? MINIMIZED : NORMAL;
		}
	}

	private State	_state;

	public PortletWindow(State state)
	{
		_state = state;
	}

	public State getWindowState()
	{
		return _state;
	}
}
