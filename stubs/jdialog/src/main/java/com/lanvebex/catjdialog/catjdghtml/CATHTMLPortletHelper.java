package com.lanvebex.catjdialog.catjdghtml;

import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATOuterNotification;
import com.lanvebex.catjdialog.action.CATActionBrokerImpl;
import com.lanvebex.catjdialog.action.CATActionDesc;
import com.lanvebex.catjsystem.CATSession;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stand-in for the dialog framework: runs the root dialogs of a session inside portlets and
 * writes them as HTML.
 */
public class CATHTMLPortletHelper
{
	private static final String	ROOTS_PROPERTY	= "JDialog.Roots";

	public static void initPortalSession(CATSession session, int portalKind, String userAgent)
	{
		session.setProperty("Portal.Kind", new Integer(portalKind));
		session.setProperty("HTTP.UserAgent", userAgent);
	}

	/**
	 * @return a new root, named uniquely in the session and kept in it
	 */
	public static CATDocumentManager newPortlet(CATSession session)
	{
		synchronized (session)
		{
			Hashtable roots = (Hashtable) session.getProperty(ROOTS_PROPERTY);
			if (roots == null)
			{
				roots = new Hashtable();
				session.setProperty(ROOTS_PROPERTY, roots);
			}
			int index = roots.size();
			String name;
			do
			{
				name = "JdgRoot" + (++index);
			}
			while (roots.containsKey(name));
			CATDocumentManager root = new CATDocumentManager(name, session);
			roots.put(name, root);
			return root;
		}
	}

	private static CATDocumentManager getRoot(CATSession session, String rootID)
	{
		Hashtable roots = (Hashtable) session.getProperty(ROOTS_PROPERTY);
		CATDocumentManager root = (roots == null) ? null : (CATDocumentManager) roots.get(rootID);
		if (root == null)
			throw new IllegalArgumentException("Unknown dialog root " + rootID);
		return root;
	}

	private static String firstValue(Object value)
	{
		if (value instanceof String[])
			return ((String[]) value).length == 0 ? "" : ((String[]) value)[0];
		return (String) value;
	}

	/**
	 * Hands the parameters of a form to the root: JdgNotify sends its text to the page, JdgFire
	 * fires that action id with the value of JdgValue, JdgClose withdraws the root's actions, and
	 * every other parameter is a field value. The volatile property JdgMessage lists the names.
	 */
	public static void translateMessage(CATSession session, String rootID, Hashtable params, boolean internal)
	{
		CATDocumentManager root = getRoot(session, rootID);
		CATActionBrokerImpl broker = root.getActionBroker();
		StringBuffer names = new StringBuffer();
		for (Iterator i = new TreeMap(params).entrySet().iterator(); i.hasNext();)
		{
			Map.Entry param = (Map.Entry) i.next();
			String name = (String) param.getKey();
			String value = firstValue(param.getValue());
			names.append(names.length() == 0 ? "" : ", ").append(name);
			if (name.equals("JdgNotify"))
			{
				if (root.getPageHookup() != null)
					root.getPageHookup().sendNotification(new CATOuterNotification(value));
			}
			else if (name.equals("JdgFire"))
			{
				if (broker != null)
					broker.fireAction(root.getType(), value, firstValue(params.get("JdgValue")));
			}
			else if (name.equals("JdgClose"))
			{
				if (broker != null)
					broker.removeActionProvider(root, root);
			}
			else if (!name.equals("JdgValue"))
			{
				root.getFields().put(name, value);
			}
		}
		session.setVolatileProperty("JdgMessage", names.toString());
	}

	/**
	 * Writes the root as one HTML block whose form posts to actionURL.
	 */
	public static void render(CATSession session, String rootID, Writer out, String actionURL, int minWidth, int minHeight) throws IOException
	{
		CATDocumentManager root = getRoot(session, rootID);
		out.write("<div class=\"jdg\" id=\"" + rootID + "\" style=\"min-width:" + minWidth + "px;min-height:" + minHeight + "px\">\n");
		out.write("<h3>" + escape(root.getTitle()) + "</h3>\n");
		out.write("<p>User: " + escape(session.getUser().getName()) + " - Page: " + escape(root.getPageID()) + "</p>\n");
		if (root.getDocument() != null && root.getDocument().length() > 0)
		{
			Object contextPath = session.getProperty("HTTP.ContextPath");
			out.write("<p><a href=\"" + (contextPath == null ? "" : contextPath) + "/" + escape(root.getDocument()) + "\">" + escape(root.getDocument()) + "</a></p>\n");
		}
		out.write("<form method=\"post\" action=\"" + escape(actionURL) + "\">\n");
		for (Iterator i = root.getFields().entrySet().iterator(); i.hasNext();)
		{
			Map.Entry field = (Map.Entry) i.next();
			out.write("<label>" + escape((String) field.getKey()) + " <input type=\"text\" name=\"" + escape((String) field.getKey()) + "\" value=\"" + escape((String) field.getValue()) + "\"></label><br>\n");
		}
		String[] actionIDs = (root.getActionBroker() == null || root.getType() == null) ? null : root.getActionBroker().getActionIDs(root.getType());
		if (actionIDs != null && actionIDs.length > 0)
		{
			out.write("<label>JdgValue <input type=\"text\" name=\"JdgValue\" value=\"\"></label><br>\n");
			for (int i = 0; i < actionIDs.length; i++)
			{
				CATActionDesc info = root.getActionBroker().getActionInfo(root.getType(), actionIDs[i]);
				out.write("<button type=\"submit\" name=\"JdgFire\" value=\"" + escape(actionIDs[i]) + "\">" + escape(info == null ? actionIDs[i] : info.getName()) + "</button>\n");
			}
		}
		out.write("<input type=\"submit\" value=\"OK\">\n</form>\n");
		Object message = session.getVolatileProperty("JdgMessage");
		if (message != null)
			out.write("<p>Message: " + escape(message.toString()) + "</p>\n");
		Vector events = root.getEvents();
		for (int i = 0; i < events.size(); i++)
			out.write("<p>Event: " + escape((String) events.elementAt(i)) + "</p>\n");
		out.write("</div>\n");
		out.flush();
	}

	public static void renderTitle(CATSession session, String rootID, Writer out) throws IOException
	{
		out.write(escape(getTitle(session, rootID)));
		out.flush();
	}

	/**
	 * @return the title of the root's command, followed by " - DOCUMENT" when it has one
	 */
	public static String getTitle(CATSession session, String rootID)
	{
		CATDocumentManager root = getRoot(session, rootID);
		if (root.getDocument() == null || root.getDocument().length() == 0)
			return root.getTitle();
		return root.getTitle() + " - " + root.getDocument();
	}

	/**
	 * Ends the request of the page: the events of the roots and the volatile properties go.
	 */
	public static void endOfRendering(CATSession session, String rootID)
	{
		getRoot(session, rootID);
		session.endRequest();
	}

	private static String escape(String text)
	{
		if (text == null)
			return "";
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '&':
					result.append("&amp;");
					break;
				case '"':
					result.append("&quot;");
					break;
				default:
					result.append(c);
			}
		}
		return result.toString();
	}
}
