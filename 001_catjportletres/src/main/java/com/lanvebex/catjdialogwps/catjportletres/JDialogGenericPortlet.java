/*
 * Binds one JDialog document manager to each portlet session and drives it through the portal's
 * portlet lifecycle callbacks. login calls initJDialogCommand, which creates the manager once and
 * stores its name under JdgID in the portlet session. actionPerformed, doView, doTitle and endPage
 * read that name back and return early without it; each resolves a CATSession cached in the HTTP
 * session by getCATSession and makes it current before calling CATHTMLPortletHelper. Form posts
 * carrying the JdgAction action string become parameter tables for translateMessage, while other
 * action strings go to WPActionBroker, which maps dialog action providers onto property broker
 * actions through encodeActionName and decodeActionName. WPPageHookup carries notifications
 * between portlets as portlet messages, and messageReceived feeds them back in.
 */
package com.lanvebex.catjdialogwps.catjportletres;

import com.lanvebex.catjdialog.CATCallbackSource;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOuterNotification;
import com.lanvebex.catjdialog.action.CATActionBrokerImpl;
import com.lanvebex.catjdialog.action.CATActionDesc;
import com.lanvebex.catjdialog.action.CATIActionProvider;
import com.lanvebex.catjdialog.catjdghtml.CATHTMLPortletHelper;
import com.lanvebex.catjsystem.CATServerManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsyj2ee.CATJ2EESession;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionManager;
import com.lanvebex.catjsystem.catjsytransaction.ICATTransactional;
import com.ibm.wps.pb.property.Action;
import com.ibm.wps.pb.property.Parameter;
import com.ibm.wps.pb.property.Property;
import com.ibm.wps.pb.property.PropertyFactory;
import com.ibm.wps.pb.property.PropertyValue;
import com.ibm.wps.pb.service.InvalidPropertyException;
import com.ibm.wps.pb.service.PropertyBrokerService;
import com.ibm.wps.pb.service.PropertyBrokerServiceException;
import com.ibm.wps.pb.service.PropertyBrokerServiceExtended;
import com.ibm.wps.pe.pc.legacy.core.PortletUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.jetspeed.portlet.AccessDeniedException;
import org.apache.jetspeed.portlet.DefaultPortletMessage;
import org.apache.jetspeed.portlet.PortletAdapter;
import org.apache.jetspeed.portlet.PortletConfig;
import org.apache.jetspeed.portlet.PortletException;
import org.apache.jetspeed.portlet.PortletMessage;
import org.apache.jetspeed.portlet.PortletPageListener;
import org.apache.jetspeed.portlet.PortletRequest;
import org.apache.jetspeed.portlet.PortletResponse;
import org.apache.jetspeed.portlet.PortletSession;
import org.apache.jetspeed.portlet.PortletSessionListener;
import org.apache.jetspeed.portlet.PortletSettings;
import org.apache.jetspeed.portlet.PortletTitleListener;
import org.apache.jetspeed.portlet.PortletURI;
import org.apache.jetspeed.portlet.UnavailableException;
import org.apache.jetspeed.portlet.event.ActionEvent;
import org.apache.jetspeed.portlet.event.ActionListener;
import org.apache.jetspeed.portlet.event.MessageEvent;
import org.apache.jetspeed.portlet.event.MessageListener;

public class JDialogGenericPortlet extends PortletAdapter implements ActionListener, MessageListener, PortletSessionListener, PortletPageListener, PortletTitleListener
{
	// ================================================================
	// Member data
	// ================================================================

	private static CATIMonitor	_trace				= CATMonitorManager.get("JDialogPortlet");

	/**
	 * Portlet setting that names the command given to _internalDoActivate; the other callbacks
	 * read it only for their trace lines.
	 */
	private static String		JDIALOGCMD_SETTINGNAME	= "StartCommand";
	private static String		JDIALOGDOC_SETTINGNAME	= "Document";
	/**
	 * Added to the render URI in doView; actionPerformed compares the incoming action string with
	 * it to tell JDialog form posts from property broker actions.
	 */
	private static String		FORM_ACTIONNAME		= "JdgAction";
	/**
	 * Portlet session key for the document manager name; every request handler treats its absence
	 * as an uninitialised portlet.
	 */
	private static String		ROOTIDPARAMNAME		= "JdgID";

	/**
	 * USEWPC2A decides whether initJDialogCommand attaches a WPActionBroker, and USEWPIPM whether
	 * it attaches a WPPageHookup.
	 */
	private static boolean		USEWPC2A			= true;
	private static boolean		USEWPIPM			= true;

	/**
	 * Namespace given to a type string that has no '#' separator, in addActionProvider,
	 * getAllWPActions and fireAction.
	 */
	public static final String	DSNAMESPACE			= "http://www.3ds.com/types";

	// ================================================================
	// Public methods
	// ================================================================

	private void trace(String msg)
	{
		_trace.traceText(msg);
	}

	/**
	 * Exceptions go to the monitor together with their stack, other Throwables such as Errors only
	 * as text; in both cases the message and the stack trace are also printed to standard error.
	 */
	private void traceStack(String msg, Throwable exception)
	{
		if (exception instanceof Exception)
		{
			_trace.traceException(msg, (Exception) exception);
		}
		else
		{
			_trace.traceText(msg);
		}

		System.err.println("JDialogJSR168Portlet Error: " + msg);
		exception.printStackTrace(System.err);
	}

	/**
	 * Initialize this portlet instance. <br>
	 * Portlet may override this method to initialize the portlet before the
	 * first use.
	 * 
	 * @param config
	 *            <code>PortletConfig</code> contains the portlet application
	 *            configuration data and the portlet deployment configuration
	 *            data
	 */
	public void init(PortletConfig config) throws UnavailableException
	{
		super.init(config);
		this.trace("JDialogPortlet.init()");
	}

	public void initConcrete(PortletSettings settings) throws UnavailableException
	{
		super.initConcrete(settings);
		this.trace("JDialogPortlet.initConcrete() - StartCommand=[" + settings.getAttribute(JDIALOGCMD_SETTINGNAME) + "]");
	}

	/**
	 * Initialize a portlet instance for specific request. <br>
	 * The portlet container may invoke this method for any request processed by
	 * a new instance of the portlet.
	 * 
	 * @param request
	 *            the current request
	 * @throws PortletException
	 *             on portlet error
	 */
	public void login(PortletRequest request) throws PortletException
	{
		super.login(request);
		this.trace("JDialogPortlet.login() - StartCommand=[" + request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME) + "]");
		// initJDialogCommand returns at once when the root ID is already in the portlet session,
		// so a repeated login keeps the existing manager.
		this.initJDialogCommand(request);
	}

	/**
	 * Logout of a user from a portlet.
	 * 
	 * @param session
	 *            the current portlet session
	 * @throws PortletException
	 *             on portlet error
	 */
	public void logout(PortletSession session) throws PortletException
	{
		this.trace("JDialogPortlet.logout()");
		this.destroyJDialogCommand(session);

		super.logout(session);
	}

	/**
	 * @param settings
	 *            The current portlet settings
	 */
	public void destroyConcrete(PortletSettings settings)
	{

		this.trace("JDialogPortlet.destroyConcrete() - StartCommand=[" + settings.getAttribute(JDIALOGCMD_SETTINGNAME) + "]");

		super.destroyConcrete(settings);
	}

	/**
	 * Free resources allocated for the portlet <strong>only</strong> which will
	 * be destroyed in memory. <br>
	 * <br>
	 * <strong>Note:</strong><br>
	 * Not handle the data allocated for the portlet in session or in
	 * persistent data layer.
	 * 
	 * @param config
	 *            config the <code>PortletConfig</code> contains the portlet
	 *            application configuration data and the portlet deployment
	 *            configuration data
	 */
	public void destroy(PortletConfig config)
	{
		this.trace("JDialogPortlet.destroy()");

		super.destroy(config);
	}

	// ================================================================
	// PortletPageListener
	// ================================================================

	/**
	 * One or more portlets are about to be invoked in this page.
	 */
	public void beginPage(PortletRequest request, PortletResponse response) throws PortletException, IOException
	{
		this.trace("JDialogPortlet.beginPage()" + " - StartCommand=[" + request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME) + "]");
	}

	/**
	 * One or more portlets are done being invoked in this page.
	 */
	public void endPage(PortletRequest request, PortletResponse response) throws PortletException, IOException
	{
		String commandname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);

		this.trace("JDialogPortlet.endPage()" + " - StartCommand=[" + commandname + "]");

		// End of rendering phase: purge commands not received...

		String rootID = (String) request.getPortletSession().getAttribute(ROOTIDPARAMNAME);
		// Needs both the root ID and the CATSession; when either is missing it only traces and
		// returns, so no purge takes place for that request.
		this.trace("Portlet [" + rootID + "] (" + commandname + "): doTitle()");
		if (rootID == null)
		{
			this.trace("ERROR: portlet ID not found!");
			return;
		}

		CATSession session = this.getCATSession(request);
		if (session == null)
		{
			this.trace("ERROR: CATSession not found!");
			return;
		}

		CATHTMLPortletHelper.endOfRendering(session, rootID);
	}

	/**
	 * Initialize the JDialog command at portlet start.
	 * 
	 * @param request
	 *            the current request
	 */
	public void initJDialogCommand(PortletRequest request)
	{
		// Both settings may be null; they are passed unchanged to _internalDoActivate.
		String commandname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
		String docname = request.getPortletSettings().getAttribute(JDIALOGDOC_SETTINGNAME);

		this.trace("Portlet [" + commandname + "/" + docname + "]: initJDialogCommand()");

		// The root ID is created once per portlet session, so repeated logins reuse the same
		// document manager. It is stored before activation and removed again when the set-up
		// fails, so the request handlers then find no root.
		if (request.getPortletSession().getAttribute(ROOTIDPARAMNAME) != null)
			return; // rootID already defined: do nothing

		try
		{
			// The session is made current before newPortlet so that the manager is created and
			// activated with this session current.
			CATSession session = this.getCATSession(request);
			CATSession.setCurrentSession(session);
			CATDocumentManager mgr = CATHTMLPortletHelper.newPortlet(session);
			// getPageID returns null when its lookup fails, and that null is stored as the page
			// ID.
			mgr._internalSetPageID(this.getPageID(request));

			request.getPortletSession().setAttribute(ROOTIDPARAMNAME, mgr.getName());

			if (USEWPC2A)
			{
				// The broker holds a back-reference to this portlet to reach the property broker
				// service, and is also kept in the portlet session so later requests can refresh
				// its request.
				WPActionBroker actionBroker = new WPActionBroker(this);
				mgr._internalSetActionBroker(actionBroker);
				request.getPortletSession().setAttribute("ActionBroker", actionBroker);

				// Set before _internalDoActivate, because addActionProvider reads portlet settings
				// from the stored request and would have none if a provider registered during
				// activation.
				actionBroker.setPortletRequest(request);
			}
			if (USEWPIPM)
			{
				WPPageHookup pageHookup = new WPPageHookup(this);
				mgr._internalSetPageHookup(pageHookup);
				// Stored as "HookupWrapper" so that messageReceived can find the hookup of this
				// portlet session.
				request.getPortletSession().setAttribute("HookupWrapper", pageHookup);
			}

			// Activation comes last, after the page ID, broker and hookup have been attached to
			// the manager.
			mgr._internalDoActivate(true, commandname, docname);

			this.trace(" --> Initialize new portlet: " + mgr.getName() + " with command " + commandname);
		}
		catch (Throwable exception)
		{
			this.traceStack("Portlet [" + commandname + "]: exception in initJDialogCommand()", exception);
			// Removing the key also means the next login passes the early-return check and tries
			// the whole set-up again.
			request.getPortletSession().removeAttribute(ROOTIDPARAMNAME);
		}
	}

	/**
	 * Destroy a JDialog command at portlet end. Does nothing.
	 * 
	 * @param session
	 *            the current portlet session
	 */
	public void destroyJDialogCommand(PortletSession session)
	{
	}

	// ================================================================
	// ActionListener
	// ================================================================

	/**
	 * Invoked when an action occurred.
	 */
	public void actionPerformed(ActionEvent event) throws PortletException
	{
		String commandname = event.getRequest().getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
		// Handles both form posts from the rendered dialog and actions triggered through the
		// property broker; any Throwable is traced and swallowed, so the portal never sees an
		// exception from here.
		String rootID = (String) event.getRequest().getPortletSession().getAttribute(ROOTIDPARAMNAME);
		this.trace("Portlet [" + rootID + "] (" + commandname + "): actionPerformed(" + event.getRequest().getParameterMap() + ")");

		if (rootID == null)
		{
			this.trace("ERROR: portlet ID not found!");
			return;
		}

		this.trace(" -> action string :" + event.getActionString());
		try
		{
			// The broker keeps only the latest request, so it is refreshed on every action before
			// any broker call uses it.
			WPActionBroker wpc2a = (WPActionBroker) event.getRequest().getPortletSession().getAttribute("ActionBroker");
			if (wpc2a != null)
				wpc2a.setPortletRequest(event.getRequest());

			// A null action string also takes this branch; the string is then decoded by
			// processIncomingAction as an encoded action name.
			if (event.getActionString() == null || !event.getActionString().equals(FORM_ACTIONNAME))
			{
				// this form doesn't contain parameter for JDialog: it's a action from WPC2A 
				wpc2a.processIncomingAction(event);
				return;
			}

			CATSession session = this.getCATSession(event.getRequest());
			if (session == null)
			{
				this.trace("ERROR: CATSession not found!");
				return;
			}
			CATSession.setCurrentSession(session);

			// The request parameter map is copied into a Hashtable, and translateMessage receives
			// the copy, not the request's map.
			Map paramsToSend = event.getRequest().getParameterMap();
			final Hashtable messages = new Hashtable();
			if (paramsToSend != null)
				messages.putAll(paramsToSend);

			// Essai transaction
			CATTransactionManager tm = CATTransactionManager.getInstance();
			if (tm != null)
			{
				// The session, root ID and messages travel as an Object array and are unpacked by
				// index inside the callback, so the order session, rootID, messages must stay the
				// same on both sides.
				tm.runTransactional(false,
						new ICATTransactional()
						{
							public void runTransactional(Object parameters) throws Exception
							{
								Object[] params = (Object[]) parameters;
								CATHTMLPortletHelper.translateMessage((CATSession) params[0], (String) params[1], (Hashtable) params[2], false);
							}
						}, new Object[] { session, rootID, messages });
			}
			else// Appel traditionnel
			{
				// Without a transaction manager the same translateMessage call runs directly with
				// the same arguments.
				CATHTMLPortletHelper.translateMessage(session, rootID, messages, false);
			}

			this.trace("Portlet [" + rootID + "] (" + commandname + "): end of actionPerformed()");
		}
		catch (Throwable exception)
		{
			this.traceStack("Portlet [" + commandname + "]: exception in actionPerformed()", exception);
		}
	}

	// ================================================================
	// RenderListener
	// ================================================================

	/**
	 * Render in <strong>normal </strong> mode.
	 */
	public void doView(PortletRequest request, PortletResponse response) throws PortletException, IOException
	{
		String commandname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
		// Renders the dialog HTML into the response; failures are traced and swallowed, which can
		// leave a partial page written.
		String rootID = (String) request.getPortletSession().getAttribute(ROOTIDPARAMNAME);
		this.trace("Portlet [" + rootID + "] (" + commandname + "): doView()");

		if (rootID == null)
		{
			this.trace("ERROR: portlet ID not found!");
			return;
		}

		try
		{
			// Only for Render phase!!!
			response.setContentType("text/html");

			// Refreshed here as well, so broker calls made during rendering read settings from the
			// render request.
			WPActionBroker wpc2a = (WPActionBroker) request.getPortletSession().getAttribute("ActionBroker");
			if (wpc2a != null)
				wpc2a.setPortletRequest(request);

			CATSession session = this.getCATSession(request);
			if (session == null)
			{
				this.trace("ERROR: CATSession not found!");
				return;
			}
			CATSession.setCurrentSession(session);

			// create portlet specific URI instance 
			PortletURI uri = response.createURI();

			// set specific action for portlet form
			uri.addAction(FORM_ACTIONNAME);

			// get portlet size from settings
			String minWidthS = request.getPortletSettings().getAttribute("MinWidth");
			String minHeightS = request.getPortletSettings().getAttribute("MinHeight");
			// A missing setting gives 0; "300" gives 300, while a non-numeric value throws
			// NumberFormatException, which the catch below traces before anything is rendered.
			int minWidth = (minWidthS == null) ? 0 : Integer.parseInt(minWidthS);
			int minHeight = (minHeightS == null) ? 0 : Integer.parseInt(minHeightS);

			CATHTMLPortletHelper.render(session, rootID, response.getWriter(), uri.toString(), minWidth, minHeight);

			this.trace("Portlet [" + rootID + "] (" + commandname + "): end of doView()");
		}
		catch (Throwable exception)
		{
			this.traceStack("Portlet [" + commandname + "]: exception in doView()", exception);
		}
	}

	public void doTitle(PortletRequest request, PortletResponse response) throws PortletException, IOException
	{
		// Same checks as doView, but without a try block, so exceptions from renderTitle or
		// getWriter propagate to the portal, and the broker's stored request is not refreshed
		// here.
		String commandname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
		String rootID = (String) request.getPortletSession().getAttribute(ROOTIDPARAMNAME);
		this.trace("Portlet [" + rootID + "] (" + commandname + "): doTitle()");
		if (rootID == null)
		{
			this.trace("ERROR: portlet ID not found!");
			return;
		}

		CATSession session = this.getCATSession(request);
		if (session == null)
		{
			this.trace("ERROR: CATSession not found!");
			return;
		}
		CATSession.setCurrentSession(session);

		CATHTMLPortletHelper.renderTitle(session, rootID, response.getWriter());
	}

	private CATSession getCATSession(PortletRequest request)
	{
		HttpSession sess = JDialogGenericPortlet.getHttpSession(request);
		if (sess == null)
		{
			this.trace("ERROR: Could not retreive HttpSession from PortletSession");
			return null;
		}
		CATSession session = (CATSession) sess.getAttribute("CATJSystem.CATSession");
		if (session == null)
		{
			this.trace("New Session...");

			// The environment is named by the portlet init parameter "Environment"; if it cannot
			// be constructed, null is returned and every caller traces and returns.
			String jdialogenv = this.getPortletConfig().getInitParameter("Environment");
			String userlang = request.getLocale().getLanguage();
			CATEnvironment environment = null;
			try
			{
				environment = new CATEnvironment(jdialogenv);
			}
			catch (Exception e)
			{
				this.traceStack("Error: could not instanciate environment " + jdialogenv + ":", e);
				return null;
			}

			CATPO server = (CATPO) CATServerManager.getServer(environment, "CATJsyPO");
			// The login name is taken from getUser().getUserID(), then from the user principal,
			// then from getRemoteUser(); exceptions from the first two are ignored and the next
			// source is tried.
			String username = null;
			if (request.getUser() != null)
			{
				try
				{
					username = request.getUser().getUserID();
					this.trace(" - req.getUser().getUserID(): '" + username + "'");
				}
				catch (Exception e)
				{
				}
			}
			if (username == null && request.getUserPrincipal() != null)
			{
				try
				{
					username = request.getUserPrincipal().getName();
					this.trace(" - req.getUserPrincipal().getName(): '" + username + "'");
				}
				catch (Exception e)
				{
				}
			}
			if (username == null)
			{
				username = request.getRemoteUser();
				this.trace(" - req.getRemoteUser(): '" + username + "'");
			}

			CATIUser user = null;
			if (username != null)
				user = server.getUserFromLogin(username);
			// A missing login name, or one the server does not know, falls back to the anonymous
			// user, so a session is always built with a user.
			if (user == null)
			{
				user = (CATIUser) server.getAnonymous();
			}

			session = new CATJ2EESession(sess.getId(), user, userlang, jdialogenv, server);

			// Set context path
			this.trace(" - req.getContextPath(): " + request.getContextPath());
			
			// When CATServletRootURI is absent, HTTP.ContextPath is not set at all.
			String contextPath = environment.getValue("CATServletRootURI", null);
			this.trace("CATServletRootURI from env: " + contextPath);
			if (contextPath != null)
			{
				// remove any trailing '/' - should not be present since this is
				// an actual URI root !
				if (contextPath.endsWith("/"))
				{
					// Only one trailing slash is removed: "/app/" becomes "/app", while "/app//"
					// becomes "/app/".
					contextPath = contextPath.substring(0, contextPath.length() - 1);
				}
				session.setProperty("HTTP.ContextPath", contextPath);
			}

			// Compute server URL
			String scheme = request.getScheme();
			int port = request.getServerPort();
			String portInserter = "";
			// The port is appended only when it differs from the scheme's default: http on 80
			// gives no port, https on 8443 gives ":8443", http on 443 gives ":443"; any other
			// scheme never gets a port.
			if (scheme.equalsIgnoreCase("http") && port != 80 || scheme.equalsIgnoreCase("https") && port != 443)
			{
				portInserter = ":" + port;
			}
			session.setProperty("HTTP.Server", scheme + "://" + request.getServerName() + portInserter);

			String httpSessionId = sess.getId();
			// The same HTTP session ID is stored under two property names.
			session.setProperty("HTTP.Session", httpSessionId);
			session.setProperty("HTTP.JSessionId", httpSessionId);
			this.trace(" - httpsession.getId(): " + (httpSessionId != null ? "<set>" : "null"));

			// only the presence of the cookie header is traced, never its value
			this.trace(" - get cookie: " + (request.getHeader("cookie") != null ? "<present>" : "null"));

			// Finalize web object registration...
			session.setProperty("HTTP.SessionObject", sess);
			// The session is published to the HTTP session only after all its properties are set,
			// so a later request never finds a half-configured session.
			sess.setAttribute("CATJSystem.CATSession", session);

			CATSession.setCurrentSession(session);
			// Runs only when the session is newly created; a cached session skips this whole
			// block.
			CATHTMLPortletHelper.initPortalSession(session, 80, request.getClient().getUserAgent());
		}
		return session;
	}

	private static HttpSession getHttpSession(PortletRequest request)
	{
		// The HTTP session is reached through the portal's internal wrapper around the portlet
		// session.
		return PortletUtils.getInternalSession(request.getPortletSession()).getHttpSession();
	}

	private PropertyBrokerService getPropertyBrokerService()
	{
		// Any Throwable yields null; addActionProvider and removeActionProvider test for null and
		// stop after tracing.
		try
		{
			// A missing class becomes a NoClassDefFoundError, which is caught here, and null is
			// returned.
			return (PropertyBrokerService) this.getPortletConfig().getContext().getService(PropertyBrokerService.class);
		}
		catch (Throwable t)
		{
			this.trace("Exception getting property broker service.\n" + t);
		}
		return null;
	}

	//**********  PortletMessage Listener Method  **********//

	public void messageReceived(MessageEvent event) throws PortletException
	{
		this.trace("JDialogPortlet messageReceived called");

		// Messages are ignored when this portlet session has no hookup or when the message is
		// neither a DSPortletMessage nor a DefaultPortletMessage.
		PortletMessage msg = event.getMessage();

		WPPageHookup pageHookup = (WPPageHookup) event.getRequest().getPortletSession().getAttribute("HookupWrapper");
		if (pageHookup == null)
			return;

		if (msg instanceof DSPortletMessage)
		{
			CATNotification notif = ((DSPortletMessage) msg).getNotification();
			// _internalSendNotification runs the CATCallbackSource implementation, bypassing the
			// WPPageHookup override that would post the notification as a new portlet message.
			pageHookup._internalSendNotification(notif);
		}
		else if (msg instanceof DefaultPortletMessage)
		{
			// Plain text messages from other portlets are wrapped in a CATOuterNotification before
			// delivery.
			CATNotification notif = new CATOuterNotification(((DefaultPortletMessage) msg).getMessage());
			pageHookup._internalSendNotification(notif); 
		}
	}

	private Action[] getActionsAssociatedToProperty(PropertyBrokerService pb, PortletRequest request, Property prop)
	{
		try
		{
			// Any exception, including a failed cast to PropertyBrokerServiceExtended, is traced
			// and gives null.
			return ((PropertyBrokerServiceExtended) pb).getActions(request, prop);
		}
		catch (Exception e)
		{
			this.traceStack("Error: could not retreive actions:", e);
			return null;
		}
	}

	private boolean changedProperties(PropertyBrokerService pb, PortletRequest request, PortletConfig config, PropertyValue value, Action actions[])
	{
		// Returns true only when the broker call completes without an exception; the result
		// becomes fireAction's result.
		try
		{
			((PropertyBrokerServiceExtended) pb).changedProperties(request, config, value, actions);
			return true;
		}
		catch (Exception e)
		{
			this.traceStack("Error: could not invoke changedProperties() on property broker:", e);
			return false;
		}
	}

	private String getPageID(PortletRequest request)
	{
		// Walks ModelUtil.from(request), its navigation selection model, the selected node, its
		// content node and that node's object ID, then returns the ID as text. Each class and
		// method is looked up by name at run time, so a missing class or method, or any exception
		// along the way, ends in the catch and returns null.
		try
		{
			Class modelUtilClass = Class.forName("com.ibm.wps.model.ModelUtil");
			Method fromM = modelUtilClass.getMethod("from", new Class[] { PortletRequest.class });
			Object model = fromM.invoke(null, new Object[] { request });
			Method getNavSelectionModelM = modelUtilClass.getMethod("getNavigationSelectionModel", null);
			Object navSelectionModel = getNavSelectionModelM.invoke(model, null);
			Class navigationSelectionModelClass = Class.forName("com.ibm.portal.navigation.NavigationSelectionModel");
			Method getSelectedNodeM = navigationSelectionModelClass.getMethod("getSelectedNode", null);
			Object selectedNode = getSelectedNodeM.invoke(navSelectionModel, null);
			Class navigationNodeClass = Class.forName("com.ibm.portal.navigation.NavigationNode");
			Method getContentNodeM = navigationNodeClass.getMethod("getContentNode", null);
			Object contentNode = getContentNodeM.invoke(selectedNode, null);
			Class contentNodeClass = Class.forName("com.ibm.portal.content.ContentNode");
			Method getObjectIDM = contentNodeClass.getMethod("getObjectID", null);
			Object pageId = getObjectIDM.invoke(contentNode, null);
			trace("Portlet page ID: " + pageId);
			return pageId.toString();
		}
		catch (Exception e)
		{
			this.traceStack("Error: could not retreive portlet pageID:", e);
			return null;
		}
	}

	private static String encodeActionName(String typens, String dialogPath, String provider, String iconPath)
	{
		// encode the path and the provider as the action name
		// because when the action is triggered trough
		// WPActionBroker.processIncomingAction(), we must retreive the
		// action version from its name.
		if (iconPath == null)
			return typens + "@" + dialogPath + "." + provider;
		else
			return typens + "@" + dialogPath + "." + provider + "@" + iconPath;
	}

	private static ActionDesc decodeActionName(String name)
	{
		ActionDesc desc = new ActionDesc();
		int atIndex = name.indexOf('@');
		if (atIndex < 0)
		{
			return null;
		}
		desc._namespaceAndType = name.substring(0, atIndex);
		String pathAndIdAndIcon = name.substring(atIndex + 1);
		atIndex = pathAndIdAndIcon.indexOf('@');
		// A second '@' counts as the icon separator only when it is not the first character of the
		// remainder; otherwise the whole remainder is the path and ID.
		if (atIndex > 0)
		{
			desc._pathAndId = pathAndIdAndIcon.substring(0, atIndex);
			desc._icon = pathAndIdAndIcon.substring(atIndex + 1);
		}
		else
		{
			desc._pathAndId = pathAndIdAndIcon;
		}

		// Split at the first '.', so a name part "a.b.c" gives dialog path "a" and provider ID
		// "b.c".
		atIndex = desc._pathAndId.indexOf('.');
		if (atIndex < 0)
		{
			return null;
		}
		desc._dialogPath = desc._pathAndId.substring(0, atIndex);
		desc._providerId = desc._pathAndId.substring(atIndex + 1);

		atIndex = desc._namespaceAndType.indexOf('#');
		if (atIndex >= 0)
		{
			desc._namespace = desc._namespaceAndType.substring(0, atIndex);
			desc._type = desc._namespaceAndType.substring(atIndex + 1);
		}
		else
		{
			// Unlike the other type parsers, no default namespace is applied here, so _namespace
			// stays null.
			desc._type = desc._namespaceAndType;
		}
		return desc;
	}

	/**
	 * Filled only by decodeActionName; _icon and _namespace stay null when the encoded name lacks
	 * them.
	 */
	private static class ActionDesc
	{
		public String	_namespace;
		public String	_type;
		public String	_namespaceAndType;
		public String	_dialogPath;
		public String	_providerId;
		public String	_pathAndId;
		public String	_icon;
	}

	/**
	 * Extends the JDialog action broker so that each registered action provider is also published
	 * as property broker actions, and incoming broker actions are routed back to the dialog.
	 */
	public static class WPActionBroker extends CATActionBrokerImpl
	{

		public WPActionBroker(JDialogGenericPortlet portlet)
		{
			super();
			this.portlet = portlet;
		}

		public String[] getSupportedTypes()
		{
			// As we don't know on which type matching properties will be invoked, we return all supported types.
			return null;
		}

		public void setPortletRequest(PortletRequest request)
		{
			this._portletRequest = request;
		}

		public void addActionProvider(CATDialog dialog, CATIActionProvider provider)
		{
			// The provider is always registered with the base broker first; the property broker
			// part below is skipped after tracing when the service or the provider's types are
			// missing.
			super.addActionProvider(dialog, provider);
			PropertyBrokerService pb = this.portlet.getPropertyBrokerService();
			if (pb == null)
			{
				this.portlet.trace("WPActionBroker.addActionProvider(" + dialog.getPath() + ", " + provider + ") error: could not get WP property broker.");
				return;
			}

			String types[] = provider.getSupportedTypes();
			if (types == null)
			{
				this.portlet.trace("WPActionBroker.addActionProvider(" + dialog.getPath() + ", " + provider + ") warning: provider doesn't support any type.");
				return;
			}

			Vector fullActions = new Vector();
			// Each pair of type and action ID becomes one Action; a failure for one pair is traced
			// and that pair skipped, and the remaining Actions are still registered together in
			// one registerActions call.
			for (int i = 0; i < types.length; i++)
			{
				String idents[] = provider.getActionIDs(types[i]);
				for (int j = 0; j < idents.length; j++)
				{
					CATActionDesc actionDesc = provider.getActionInfo(types[i], idents[j]);
					try
					{
						Action fullAction = PropertyFactory.createAction(this._portletRequest.getPortletSettings());
						fullAction.setName(JDialogGenericPortlet.encodeActionName(types[i], dialog.getPath(), idents[j], actionDesc.getIcon()));
						fullAction.setTitle(actionDesc.getName());
						fullAction.setType(21);
						Property ackProperty = null;

						String namespace = null;
						String type = null;

						// "urn:x#Part" gives namespace "urn:x" and type "Part"; "Part" alone gives
						// DSNAMESPACE and "Part".
						int sharpIndex = types[i].indexOf('#');
						if (sharpIndex >= 0)
						{
							namespace = types[i].substring(0, sharpIndex);
							type = types[i].substring(sharpIndex + 1);
						}
						else
						{
							namespace = DSNAMESPACE;
							type = types[i];
						}

						ackProperty = PropertyFactory.createProperty(this._portletRequest.getPortletSettings());
						ackProperty.setDirection(41);
						// The property name equals the type name, and the parameter is bound to a
						// request parameter; processIncomingAction reads the value back from the
						// request parameter named by the decoded type.
						ackProperty.setName(type);
						ackProperty.setType(type);
						ackProperty.setNamespace(namespace);

						Parameter[] parameters = new Parameter[1];
						parameters[0] = PropertyFactory.createParameter(ackProperty, fullAction);
						parameters[0].setBoundTo("request-parameter");
						fullAction.setParameters(parameters);
						fullActions.addElement(fullAction);
					}
					catch (Exception e)
					{
						this.portlet.traceStack("WPActionBroker.addActionProvider(" + dialog.getPath() + ", " + provider + ") warning: could not create action / property for type '" + types[i] + "' and action '" + idents[j] + "'.", e);
					}
				}
			}
			if (fullActions.size() == 0)
			{
				this.portlet.trace("WPActionBroker.addActionProvider(" + dialog.getPath() + ", " + provider + ") warning: no action to register!");
			}
			else
			{
				Action fullActionsT[] = new Action[fullActions.size()];
				fullActions.copyInto(fullActionsT);
				try
				{
					pb.registerActions(this._portletRequest, this._portletRequest.getPortletSettings(), fullActionsT);
				}
				catch (PropertyBrokerServiceException e)
				{
					this.portlet.traceStack("WPActionBroker.addActionProvider(" + dialog.getPath() + ", " + provider + ") error: actions registration failed:", e);
				}
			}
		}

		public void removeActionProvider(CATDialog dialog, CATIActionProvider provider)
		{
			super.removeActionProvider(dialog, provider);
			PropertyBrokerService pb = this.portlet.getPropertyBrokerService();
			if (pb == null)
			{
				this.portlet.trace("WPActionBroker.removeActionProvider(" + dialog.getPath() + ", " + provider + ") error: could not get WP property broker.");
				return;
			}
			try
			{
				// unregisterActions is given only the request and the portlet settings, not the
				// actions built for this provider.
				pb.unregisterActions(this._portletRequest, this._portletRequest.getPortletSettings());
			}
			catch (PropertyBrokerServiceException e)
			{
				this.portlet.traceStack("WPActionBroker.removeActionProvider(" + dialog.getPath() + ", " + provider + ") error: actions unregistration failed:", e);
			}
		}

		public String[] getActionIDs(String type)
		{
			// The IDs are the encoded names of the actions that the property broker links to a
			// property built for this type; null when that lookup fails.
			Action actions[] = this.getAllWPActions(type);
			if (actions == null)
				return null;
			String ids[] = new String[actions.length];
			for (int i = 0; i < actions.length; i++)
			{
				ids[i] = actions[i].getName();
			}
			return ids;
		}

		public CATActionDesc getActionInfo(String type, String ident)
		{
			// The ident must be a full encoded action name, because getWPAction compares it with
			// each action name exactly.
			Action action = this.getWPAction(type, ident);
			if (action == null)
			{
				this.portlet.trace("WPActionBroker.getAction(" + ident + ") error: could not retreive WP action from ID.");
				return null;
			}
			ActionDesc desc = JDialogGenericPortlet.decodeActionName(ident);
			// A name that decodes gives the title without a locale and the icon from the name,
			// which is null if none was encoded; otherwise the title for the request locale and a
			// fixed default icon path are used.
			if (desc == null)
				return new CATActionDesc(action.getTitle(this._portletRequest.getLocale()), "icons/I_CMD_JDGC2A.gif");
			else
				return new CATActionDesc(action.getTitle(), desc._icon);
		}

		private Action getWPAction(String type, String ident)
		{
			Action actions[] = this.getAllWPActions(type);
			if (actions == null)
				return null;
			// Linear scan by exact name; the first matching action wins.
			for (int i = 0; i < actions.length; i++)
			{
				if (actions[i].getName().equals(ident))
					return actions[i];
			}
			this.portlet.trace("WPActionBroker.getWPAction(" + type + ", " + ident + ") error: could not retreive WP Action.");
			return null;
		}

		private Action[] getAllWPActions(String type)
		{
			PortletSettings settings = this._portletRequest.getPortletSettings();

			String namespace = null;
			String typename = null;

			int sharpIndex = type.indexOf('#');
			if (sharpIndex >= 0)
			{
				namespace = type.substring(0, sharpIndex);
				typename = type.substring(sharpIndex + 1);
			}
			else
			{
				namespace = DSNAMESPACE;
				typename = type;
			}
			Property property = null;

			try
			{
				// Built with the same direction, name, type and namespace as the parameter
				// property in addActionProvider.
				property = PropertyFactory.createProperty(settings);
				property.setDirection(41);
				property.setName(typename);
				property.setType(typename);
				property.setNamespace(namespace);
			}
			catch (InvalidPropertyException ex)
			{
				this.portlet.traceStack("Could not create property with type '" + type + "'.", ex);
				return null;
			}

			PropertyBrokerService pb = this.portlet.getPropertyBrokerService();
			return this.portlet.getActionsAssociatedToProperty(pb, this._portletRequest, property);
		}

		public boolean processIncomingAction(ActionEvent event)
		{
			this.portlet.trace("WPActionBroker.processIncomingAction(" + event + ")");
			this.portlet.trace(" -> action string :" + event.getActionString());

			// The action string is an encoded name: "ns#Part@root/dlg.open" reads the request
			// parameter "Part" and fires with type "ns#Part" and ID "root/dlg.open".
			ActionDesc desc = JDialogGenericPortlet.decodeActionName(event.getActionString());
			String stringValue = event.getRequest().getParameter(desc._type);
			this.portlet.trace(" -> data :" + stringValue);
			// Calls the base fireAction, not this class's override, so an incoming action is
			// handed to the dialog and not sent back to the property broker.
			return super.fireAction(desc._namespaceAndType, desc._pathAndId, stringValue);
		}

		public boolean fireAction(String type, String ident, Object value)
		{
			// Publishes a value to the property broker: builds a property for the type, wraps the
			// value, finds the registered action whose full name equals ident, and calls
			// changedProperties with that single action. Returns false when the property cannot be
			// built or the action is not found.
			this.portlet.trace("WPActionBroker.fireAction(" + type + ", " + ident + ", " + value + ")");

			String namespace = null;
			String typename = null;

			int sharpIndex = type.indexOf('#');
			if (sharpIndex >= 0)
			{
				namespace = type.substring(0, sharpIndex);
				typename = type.substring(sharpIndex + 1);
			}
			else
			{
				namespace = DSNAMESPACE;
				typename = type;
			}
			PropertyValue propertyValue = null;

			try
			{
				Property property = PropertyFactory.createProperty(this._portletRequest.getPortletSettings());
				property.setDirection(42);
				property.setType(typename);
				property.setNamespace(namespace);
				propertyValue = PropertyFactory.createPropertyValue(property, value);
			}
			catch (InvalidPropertyException e)
			{
				this.portlet.traceStack("error: could not retreive Property from type value (" + type + ").", e);
				return false;
			}

			Action action = this.getWPAction(type, ident);
			if (action == null)
			{
				this.portlet.trace("error: could not retreive Action from action id (" + ident + ").");
				return false;
			}

			PropertyBrokerService pb = this.portlet.getPropertyBrokerService();

			return this.portlet.changedProperties(pb, this._portletRequest, this.portlet.getPortletConfig(), propertyValue, new Action[] { action });
		}

		/**
		 * Last request passed to setPortletRequest; every broker method reads settings or locale
		 * from it, so initJDialogCommand, actionPerformed and doView set it before broker calls.
		 */
		private PortletRequest			_portletRequest;
		private final JDialogGenericPortlet	portlet;
	}

	/**
	 * Connects the manager's notifications to portlet messaging: outgoing notifications become
	 * DSPortletMessages, incoming ones arrive through _internalSendNotification.
	 */
	public static class WPPageHookup extends CATCallbackSource
	{
		public WPPageHookup(JDialogGenericPortlet portlet)
		{
			super();
			this.portlet = portlet;
		}

		public void sendNotification(CATNotification notification)
		{
			try
			{
				// Sent through the portlet context with null as the target argument; an
				// AccessDeniedException is traced and the notification dropped.
				this.portlet.getPortletConfig().getContext().send(null, new DSPortletMessage(notification));
			}
			catch (AccessDeniedException e)
			{
				this.portlet.traceStack("Error in HookupWrapper.sendNotification while sending message.", e);
			}
		}

		public void _internalSendNotification(CATNotification notification)
		{
			// Runs the base implementation directly; messageReceived uses it for notifications
			// that came from other portlets.
			super.sendNotification(notification);
		}

		private final JDialogGenericPortlet	portlet;
	}
}
