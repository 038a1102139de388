package org.apache.jetspeed.portlet;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the legacy portal API: the markup a portlet writes for one request.
 */
public class PortletResponse
{
	private String			_portletName;
	private StringWriter	_markup	= new StringWriter();
	private PrintWriter		_writer	= new PrintWriter(_markup);

	public PortletResponse(String portletName)
	{
		_portletName = portletName;
	}

	public PrintWriter getWriter()
	{
		return _writer;
	}

	/**
	 * The markup is kept as text whatever its type.
	 */
	public void setContentType(String contentType)
	{
	}

	public PortletURI createURI()
	{
		return new PortletURI(_portletName);
	}

	public String getMarkup()
	{
		_writer.flush();
		return _markup.toString();
	}
}
