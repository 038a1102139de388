/*
 * Drives the legacy CATGenerativePortlet and JDialogGenericPortlet through a Portal built from a
 * page description held in Properties. page() turns flat key/value pairs into that description,
 * and portlet() cuts one portlet's section out of a rendered view. The tests render with view(),
 * post forms with action(), query the property broker with getActions() and send messages with
 * message(), then search the markup. Several tests call view() twice on one Portal to show which
 * state carries over from one page to the next and which lasts a single page.
 */
package com.lanvebex.catjdialogwps.catjportletres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.wps.pb.property.Action;
import com.ibm.wps.pb.property.Property;
import com.ibm.wps.pb.property.PropertyFactory;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jetspeed.portlet.PortletSettings;
import org.junit.Test;

import portalstub.Portal;

/**
 * The legacy portlets of part 001 on a page of the legacy portal stand-in.
 */
public class LegacyPortalTest
{
	private static final String	GENERATIVE	= CATGenerativePortlet.class.getName();
	private static final String	DIALOG		= JDialogGenericPortlet.class.getName();

	/**
	 * Entries come in key/value pairs, and every key must contain a dot. A key ending in .class
	 * adds the text before its first dot to the comma-separated portlets list, in argument order.
	 * For example, "parts.class", DIALOG then "viewer.class", DIALOG gives "parts,viewer". Any
	 * entry whose value is the dialog class also gets init parameter Environment set to
	 * catjportletres. An odd count of entries or a key without a dot throws.
	 */
	private static Properties page(String user, String... entries)
	{
		Properties page = new Properties();
		page.setProperty("page.name", "TestPage");
		page.setProperty("user", user);
		StringBuffer portlets = new StringBuffer();
		for (int i = 0; i < entries.length; i += 2)
		{
			page.setProperty(entries[i], entries[i + 1]);
			String name = entries[i].substring(0, entries[i].indexOf('.'));
			if (entries[i].endsWith(".class"))
				portlets.append(portlets.length() == 0 ? "" : ",").append(name);
			if (entries[i + 1].equals(DIALOG))
				page.setProperty(name + ".init.Environment", "catjportletres");
		}
		page.setProperty("portlets", portlets.toString());
		return page;
	}

	/** The markup of one portlet in a view, with its title line. */
	private static String portlet(String view, String name)
	{
		// A section starts at "== name:" and runs to the next line starting with "== ", or to the
		// end of the view. A name missing from the view makes start -1, and substring then throws.
		int start = view.indexOf("== " + name + ":");
		int end = view.indexOf("\n== ", start + 1);
		return view.substring(start, end < 0 ? view.length() : end);
	}

	private static Properties dialogs()
	{
		// Two dialog portlets of user wpsadmin: parts runs PartList on parts.xml with a 300 by 200
		// minimum size, and viewer runs PartViewer with no document.
		return page("wpsadmin", "parts.class", DIALOG, "parts.setting.StartCommand", "PartList", "parts.setting.Document", "parts.xml", "parts.setting.MinWidth", "300", "parts.setting.MinHeight", "200", "viewer.class", DIALOG, "viewer.setting.StartCommand", "PartViewer");
	}

	@Test
	public void generativePortletFrames() throws Exception
	{
		String[] common = { "server", "cat.example.com", "port", "8080", "rooturl", "/catweb", "servlet", "Gen", "command", "Report" };
		// The portlets differ only in their height sources, and the assertions fix the precedence.
		// A maximized window gives 800 even with a data height of 450. A setting iframeh of 350
		// wins over a data height of 450. A data height alone gives 450, and neither gives 300.
		Properties page = page("wpsadmin", "max.class", GENERATIVE, "max.window", "MAXIMIZED", "max.data.iframe.height", "450", "data.class", GENERATIVE, "data.data.iframe.height", "450", "data.setting.iframeh", "350", "setting.class", GENERATIVE, "setting.setting.iframeh", "350", "setting.setting.document", "parts.xml", "plain.class", GENERATIVE, "broken.class", GENERATIVE);
		for (int i = 0; i < common.length; i += 2)
		{
			for (String name : new String[] { "max", "data", "setting", "plain" })
				page.setProperty(name + ".setting." + common[i], common[i + 1]);
			// broken gets every common setting except servlet, so it is expected to show the
			// servlet-name error instead of a frame.
			if (!common[i].equals("servlet"))
				page.setProperty("broken.setting." + common[i], common[i + 1]);
		}
		Portal portal = new Portal(page);
		String first = portal.view();
		assertTrue(portlet(first, "max").contains("width='100%' height='800'"));
		assertTrue(portlet(first, "data").contains("height='450'"));
		assertTrue(portlet(first, "setting").contains("height='350'"));
		assertTrue(portlet(first, "plain").contains("height='300'"));
		assertTrue(portlet(first, "broken").contains("Error during page creation:Servlet name is invalid"));
		assertFalse(portlet(first, "broken").contains("<iframe"));

		// The captured ID is "setting" followed by digits; the second view must reuse it.
		Matcher url = Pattern.compile("src=\"http://cat\\.example\\.com:8080/catweb/Gen/nocache/\\d+/Report/parts\\.xml\\?WPS=1&ID=(setting\\d+)&PageID=TestPage\"").matcher(portlet(first, "setting"));
		assertTrue(first, url.find());
		// the ID is kept in the portlet session: the next view shows the same frame
		assertTrue(portlet(portal.view(), "setting").contains("ID=" + url.group(1) + "&"));
		// plain has no document setting, so the query follows the command directly.
		assertTrue(portlet(first, "plain").contains("/Report?WPS=1"));
	}

	@Test
	public void dialogPageAfterLogin() throws Exception
	{
		// The title line joins the command title and the document, and the form posts to the
		// portal's action address for this portlet with action JdgAction.
		String parts = portlet(new Portal(dialogs()).view(), "parts");
		assertTrue(parts.startsWith("== parts: Part list - parts.xml =="));
		assertTrue(parts.contains("<h3>Part list</h3>"));
		assertTrue(parts.contains("User: wpsadmin - Page: TestPage"));
		assertTrue(parts.contains("<a href=\"/catjportletres/parts.xml\">"));
		assertTrue(parts.contains("<form method=\"post\" action=\"/wps/myportal/parts?action=JdgAction\">"));
		assertTrue(parts.contains("min-width:300px;min-height:200px"));

		// Only the user changes; the name stranger is expected to show as anonymous.
		Properties stranger = dialogs();
		stranger.setProperty("user", "stranger");
		assertTrue(portlet(new Portal(stranger).view(), "viewer").contains("User: anonymous"));
	}

	@Test
	public void formActionShowsFieldValues() throws Exception
	{
		Portal portal = new Portal(dialogs());
		// Each string is name=value; the fields keep the posted values, and the message lists the
		// parameter names separated by commas.
		portal.action("parts", "JdgAction", new String[] { "Name=Bolt", "Quantity=4" });
		String parts = portlet(portal.view(), "parts");
		assertTrue(parts.contains("name=\"Name\" value=\"Bolt\""));
		assertTrue(parts.contains("name=\"Quantity\" value=\"4\""));
		assertTrue(parts.contains("Message: Name, Quantity"));
		// the message lasts one page
		assertFalse(portlet(portal.view(), "parts").contains("Message:"));
	}

	@Test
	public void propertyBrokerActions() throws Exception
	{
		Portal portal = new Portal(dialogs());
		String viewer = portlet(portal.view(), "viewer");
		assertTrue(viewer.contains("value=\"Part@JdgRoot1.Show@icons/show.gif\">Show the part</button>"));
		assertTrue(viewer.contains("value=\"Part@JdgRoot1.Order\">Order the part</button>"));

		// JdgFire names the action and JdgValue its parameter. Both actions are expected to be
		// recorded as events on parts, not on the viewer that posted them.
		portal.action("viewer", "JdgAction", new String[] { "JdgFire=Part@JdgRoot1.Order", "JdgValue=Bolt" });
		portal.action("viewer", "JdgAction", new String[] { "JdgFire=Part@JdgRoot1.Show@icons/show.gif", "JdgValue=Nut" });
		String view = portal.view();
		assertTrue(portlet(view, "parts").contains("Event: Action Order on Part: Bolt"));
		assertTrue(portlet(view, "parts").contains("Event: Action Show on Part: Nut"));
		assertFalse(portlet(view, "viewer").contains("Event:"));

		// JdgClose posted to parts is expected to withdraw the offered actions, so the viewer
		// shows no action buttons afterwards.
		portal.action("parts", "JdgAction", new String[] { "JdgClose=1" });
		assertFalse(portlet(portal.view(), "viewer").contains("JdgFire"));
	}

	@Test
	public void actionNamesAndTypes() throws Exception
	{
		Properties page = dialogs();
		page.setProperty("orders.class", DIALOG);
		page.setProperty("orders.init.Environment", "catjportletres");
		page.setProperty("orders.setting.StartCommand", "Orders");
		// Replaces the list so that the page holds parts and orders; viewer keeps its settings but
		// is not placed.
		page.setProperty("portlets", "parts,orders");
		Portal portal = new Portal(page);
		// Empty settings suffice for creating the broker properties below.
		PortletSettings settings = new PortletSettings(new Properties());

		// a bare type is in DSNAMESPACE; the icon, when there is one, ends the name
		Property part = PropertyFactory.createProperty(settings);
		part.setType("Part");
		part.setNamespace(JDialogGenericPortlet.DSNAMESPACE);
		// Actions are expected in the order their provider offers them, each with the queried
		// property as its first parameter.
		Action[] actions = portal.getActions(null, part);
		assertEquals(2, actions.length);
		assertEquals("Part@JdgRoot1.Show@icons/show.gif", actions[0].getName());
		assertEquals("Part@JdgRoot1.Order", actions[1].getName());
		assertEquals("Part", actions[0].getParameters()[0].getProperty().getName());

		// "ns#Type" splits into namespace and type
		Property order = PropertyFactory.createProperty(settings);
		order.setType("Order");
		order.setNamespace("http://www.example.com/types");
		actions = portal.getActions(null, order);
		assertEquals(1, actions.length);
		assertEquals("http://www.example.com/types#Order@JdgRoot2.Cancel", actions[0].getName());

		// the names decode back to the dialog and action, and the value to the parameter
		portal.action("orders", "JdgAction", new String[] { "JdgFire=http://www.example.com/types#Order@JdgRoot2.Cancel", "JdgValue=7" });
		assertTrue(portlet(portal.view(), "orders").contains("Event: Action Cancel on http://www.example.com/types#Order: 7"));
	}

	@Test
	public void messaging() throws Exception
	{
		Portal portal = new Portal(dialogs());
		// A JdgNotify from parts is expected to reach the viewer but not parts itself, while a
		// portal message to parts shows up on parts as a notification.
		portal.action("parts", "JdgAction", new String[] { "JdgNotify=Bolt selected" });
		portal.message("parts", "plain text");
		String view = portal.view();
		assertTrue(portlet(view, "viewer").contains("Event: Notification: Bolt selected"));
		assertFalse(portlet(view, "parts").contains("Notification: Bolt selected"));
		assertTrue(portlet(view, "parts").contains("Event: Notification: plain text"));
	}
}
