/*
 * Tests JDialogJSR168Portlet with Spring's portlet mocks, which share one context, session and
 * config. Each test builds a portlet with init(config), drives it with render and processAction
 * requests prepared by request(), and reads the mock responses. Besides plain rendering, it checks
 * how the nested CATJSR168Session keeps volatile properties and request listeners in a bound
 * portlet session. It also checks how a WSRP render response sends document links through a dialog
 * proxy named by the proxy.servlet.url init parameter.
 */
package com.lanvebex.catjdialogwps.catjportletres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.catjdialogwps.catjportletres.JDialogJSR168Portlet.CATJSR168Session;
import com.lanvebex.catjsystem.CATRequestListener;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsypo.CATPO;
import com.lanvebex.catjsystem.catjsywsrp.CATSharedSessionTable;

import java.security.Principal;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletSession;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletRequest;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

import wsrpstub.Consumer.WSRPRenderResponse;
import wsrpstub.DialogProxy;

public class JDialogJSR168PortletTest
{
	/**
	 * JUnit recreates these fields for each test; wsrpRewriteForms also replaces config and
	 * session itself inside its loop.
	 */
	private MockPortletContext	context	= new MockPortletContext();
	private MockPortletSession	session	= new MockPortletSession(context);
	private MockPortletConfig	config	= new MockPortletConfig(context, "JDialogPortlet");

	@Before
	public void setUp()
	{
		// Every portlet here starts with command PartList, document parts.xml and environment
		// catjportletres.
		config.addInitParameter("StartCommand", "PartList");
		config.addInitParameter("Document", "parts.xml");
		config.addInitParameter("Environment", "catjportletres");
	}

	/**
	 * Gives any mock request the shared session, the context path used in document links and the
	 * user pluto.
	 */
	private <T extends MockPortletRequest> T request(T request)
	{
		request.setSession(session);
		request.setContextPath("/catjportletres");
		request.setUserPrincipal(new Principal()
		{
			public String getName()
			{
				return "pluto";
			}
		});
		return request;
	}

	/**
	 * MinWidth is passed as text so that a test can give a value that is not a number.
	 */
	private MockRenderResponse render(JDialogJSR168Portlet portlet, MockRenderResponse response, String minWidth) throws Exception
	{
		MockRenderRequest request = request(new MockRenderRequest());
		request.getPreferences().setValue("MinWidth", minWidth);
		request.getPreferences().setValue("MinHeight", "200");
		portlet.render(request, response);
		return response;
	}

	private JDialogJSR168Portlet portlet() throws Exception
	{
		JDialogJSR168Portlet portlet = new JDialogJSR168Portlet();
		portlet.init(config);
		return portlet;
	}

	@Test
	public void renderActionAndTitle() throws Exception
	{
		JDialogJSR168Portlet portlet = portlet();
		MockRenderResponse first = render(portlet, new MockRenderResponse(), "300");
		String html = first.getContentAsString();
		assertTrue(html.contains("<h3>Part list</h3>"));
		assertTrue(html.contains("User: pluto"));
		assertTrue(html.contains("<a href=\"/catjportletres/parts.xml\">"));
		// The form must post to the response's own action URL.
		assertTrue(html.contains("<form method=\"post\" action=\"" + first.createActionURL() + "\">"));
		assertTrue(html.contains("min-width:300px;min-height:200px"));
		assertEquals("Part list - parts.xml", first.getTitle());

		MockActionRequest action = request(new MockActionRequest());
		action.addParameter("Name", "Bolt");
		portlet.processAction(action, new MockActionResponse());
		html = render(portlet, new MockRenderResponse(), "300").getContentAsString();
		assertTrue(html.contains("name=\"Name\" value=\"Bolt\""));
		assertTrue(html.contains("Message: Name"));
		// the action's volatile message lasts for one render
		assertFalse(render(portlet, new MockRenderResponse(), "300").getContentAsString().contains("Message:"));
	}

	@Test
	public void nonNumericMinWidthRendersNothing() throws Exception
	{
		// A MinWidth that is not a number is expected to give an empty response rather than an
		// exception.
		assertEquals("", render(portlet(), new MockRenderResponse(), "wide").getContentAsString());
	}

	@Test
	public void sessionStateLivesInTheBoundPortletSession()
	{
		CATPO po = new CATPO(null);
		CATJSR168Session ses = new CATJSR168Session(po.getAnonymous(), "en", "catjportletres", po);
		final Vector calls = new Vector();
		CATRequestListener listener = new CATRequestListener()
		{
			public void start(CATSession s)
			{
				calls.addElement("start");
			}

			public void stop(CATSession s)
			{
				calls.addElement("stop");
			}
		};
		ses.bindPortletSession(session);
		ses.setVolatileProperty("k", "v");
		// The same listener is added twice; the stored list is expected to hold it once.
		ses.addRequestListener(listener);
		ses.addRequestListener(listener);
		ses.endRequest();
		assertEquals("v", ses.getVolatileProperty("k"));
		// Unbinding with false detaches the state but leaves it in the portlet session: the
		// listener list stays there, and the rebind below shows the volatile property again.
		ses.unbindPortletSession(session, false);
		assertNull(ses.getVolatileProperty("k"));
		assertEquals(1, ((Vector) session.getAttribute("JdgRequestListeners")).size());

		ses.bindPortletSession(session);
		assertEquals("v", ses.getVolatileProperty("k"));
		// Unbinding with true is expected to run the listener's start and stop once each and to
		// remove both session attributes.
		ses.unbindPortletSession(session, true);
		assertEquals("[start, stop]", calls.toString());
		assertNull(session.getAttribute("JdgRequestListeners"));
		assertNull(session.getAttribute("JdgVolatileProperties"));

		// invalidateInternal is expected to remove the application-scoped CATSession attribute
		// from the portlet session held in HTTP.SessionObject.
		ses.setProperty("HTTP.SessionObject", session);
		session.setAttribute("CATJSystem.CATSession", ses, PortletSession.APPLICATION_SCOPE);
		ses.invalidateInternal();
		assertNull(session.getAttribute("CATJSystem.CATSession", PortletSession.APPLICATION_SCOPE));
	}

	@Test
	public void wsrpRenderGoesThroughTheProxy() throws Exception
	{
		DialogProxy proxy = new DialogProxy(0);
		// The proxy is stopped in finally so that a failed assertion does not leave it running.
		try
		{
			config.addInitParameter("proxy.servlet.url", proxy.getURL());
			String html = render(portlet(), new WSRPRenderResponse(), "300").getContentAsString();
			// The resource root is built from the mock request's default server name and port plus
			// the context path.
			assertEquals("[http://localhost:80/catjportletres]", proxy.getResourceRoots().toString());
			// Document links go to the proxy, followed by psID= and the portlet session id.
			assertTrue(html, html.contains("<a href=\"" + proxy.getURL() + "/parts.xml/psID=" + session.getId() + "\">"));
			// The shared session table, keyed by the portlet session id, is expected to hold a
			// session whose CATJDialogProxy.URL is the proxy URL.
			CATSession shared = (CATSession) ((PortletSession) CATSharedSessionTable.instance(session.getId())).getAttribute("CATJSystem.CATSession", PortletSession.APPLICATION_SCOPE);
			assertEquals(proxy.getURL(), shared.getProperty("CATJDialogProxy.URL"));
		}
		finally
		{
			proxy.stop();
		}
	}

	@Test
	public void wsrpModeIsDecidedByEachRender() throws Exception
	{
		config.addInitParameter("proxy.servlet.url", "http://127.0.0.1:1/CATJDialogProxy");
		final JDialogJSR168Portlet portlet = portlet();
		// a container may hand back an equal URL as a new string: that is no WSRP rewrite
		String html = render(portlet, new MockRenderResponse()
		{
			public String encodeURL(String url)
			{
				// The string is equal but distinct; the plain link is still expected, so the
				// portlet must compare the encoded URL by value, not by identity.
				return new String(url);
			}
		}, "300").getContentAsString();
		assertTrue(html, html.contains("<a href=\"/catjportletres/parts.xml\">"));

		// a plain render in between does not switch a WSRP render that is under way
		final CountDownLatch paused = new CountDownLatch(1), resume = new CountDownLatch(1);
		final MockRenderRequest wsrpRequest = request(new MockRenderRequest()
		{
			// Blocks the WSRP render partway: it signals paused, then waits for resume, so that
			// the main thread can run a plain render in between.
			public PortletPreferences getPreferences()
			{
				paused.countDown();
				try
				{
					resume.await();
				}
				catch (InterruptedException e)
				{
				}
				return super.getPreferences();
			}
		});
		// A separate session keeps the WSRP render's state apart from the plain renders.
		wsrpRequest.setSession(new MockPortletSession(context));
		final WSRPRenderResponse wsrpResponse = new WSRPRenderResponse();
		Thread wsrp = new Thread()
		{
			public void run()
			{
				try
				{
					portlet.render(wsrpRequest, wsrpResponse);
				}
				catch (Exception e)
				{
				}
			}
		};
		wsrp.start();
		paused.await();
		render(portlet, new MockRenderResponse(), "300");
		resume.countDown();
		wsrp.join();
		// The WSRP render is expected to keep the proxy links it chose at its start, despite the
		// plain render in between.
		assertTrue(wsrpResponse.getContentAsString().contains("CATJDialogProxy/parts.xml/psID="));
	}

	@Test
	public void wsrpRewriteForms() throws Exception
	{
		// Each pair is a Document value and the expected link after the proxy URL, with SID
		// standing for the session id. psID goes after the last folder when there is one,
		// otherwise after the document name, and a query stays at the end even when it holds a
		// slash.
		String[][] forms = { { "dir/doc.xml?x=1", "/dir/psID=SID/doc.xml?x=1" }, { "doc.xml?x=a/b", "/doc.xml/psID=SID?x=a/b" }, { "doc.xml", "/doc.xml/psID=SID" } };
		for (int i = 0; i < forms.length; i++)
		{
			// Each case gets a fresh config and session; setUp re-adds the defaults, and the later
			// Document parameter replaces parts.xml under the same name.
			config = new MockPortletConfig(context, "JDialogPortlet");
			setUp();
			config.addInitParameter("Document", forms[i][0]);
			config.addInitParameter("proxy.servlet.url", "http://127.0.0.1:1/CATJDialogProxy");
			session = new MockPortletSession(context);
			String html = render(portlet(), new WSRPRenderResponse(), "300").getContentAsString();
			assertTrue(html, html.contains("href=\"http://127.0.0.1:1/CATJDialogProxy" + forms[i][1].replace("SID", session.getId()) + "\""));
		}
	}
}
