/*
 * Hosts a JDialog command inside a JSR 168 portal page. On its first render for a portlet session,
 * the portlet creates a document manager through CATHTMLPortletHelper, records the manager's name
 * under the JdgID attribute and activates it with the configured StartCommand and Document; each
 * render then writes that manager's HTML. processAction copies the request parameters and passes
 * them to translateMessage, inside a transaction when a transaction manager exists. All portlets
 * of the application share one CATJSR168Session, which getSession stores in the application-scope
 * portlet session. render and processAction bind the portlet session to the current thread before
 * working and unbind it in finally, so that request listeners and volatile properties live in the
 * portlet session. Only render ends the request, which stops the listeners and clears those
 * properties.
 */
package com.lanvebex.catjdialogwps.catjportletres;

import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.catjdghtml.CATHTMLPortletHelper;
import com.lanvebex.catjsystem.CATRequestListener;
import com.lanvebex.catjsystem.CATServerManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsymonitor.CATIMonitor;
import com.lanvebex.catjsystem.catjsymonitor.CATMonitorManager;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionManager;
import com.lanvebex.catjsystem.catjsytransaction.ICATTransactional;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
* Class JDialogJSR168Portlet extends a JSR168 Portlet
* <p>Using provided init parameters, this class connects to a server
* and runs a JDialog command in the portlet
*/
public class JDialogJSR168Portlet extends GenericPortlet
{
	
  //__________________________________________________
  //  private class data members
  //..................................................
	private static CATIMonitor _trace = CATMonitorManager.get("JDialogPortlet");
	
	private void trace(String msg) { _trace.traceText(msg); }
	
	/**
	 * Passes the throwable to the monitor only when it is an Exception; an Error is logged as text
	 * alone. In both cases the message and stack trace also go to standard error.
	 */
	private void traceStack(String msg, Throwable throwable)
	{
		// Log to trace file
		if (throwable instanceof Exception)
			_trace.traceException(msg, (Exception)throwable);
		else
			_trace.traceText(msg);
		// Log to standard error
		System.err.println("JDialogJSR168Portlet Error: "+msg);
	    throwable.printStackTrace(System.err);	
	}
	
	
	/**
	 * Init parameter names read from the portlet configuration. ROOTIDPARAMNAME is the
	 * portlet-scope session key that holds the name of this portlet's document manager.
	 */
	private static String JDIALOGCMD_SETTINGNAME = "StartCommand";
	private static String JDIALOGDOC_SETTINGNAME = "Document";
	private static String ROOTIDPARAMNAME = "JdgID";
  	
  public JDialogJSR168Portlet()
  {
  }
  
	public void init(PortletConfig config) throws PortletException
	{
		super.init(config);
		trace("JDialog JSR168 Portlet: init() - StartCommand=["+config.getInitParameter(JDIALOGCMD_SETTINGNAME)+"]");
	}
	
	public void destroy()
	{
		trace("JDialog JSR168 Portlet: destroy() - StartCommand="+"["+getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME)+"]");
		super.destroy();
	}
 
  /**
   * Does nothing until render has stored a root ID, because the ID names the manager that must
   * receive the message. Every Throwable is caught and logged, so the portal always sees a normal
   * completion. The finally block unbinds with bEndRequest false, which keeps request listeners
   * and volatile properties for the render that follows.
   */
  public void processAction(ActionRequest req, ActionResponse res) throws PortletException, IOException
  {
	  String sCmdName = null;
	  CATJSR168Session session = null;
	  try {
		  sCmdName = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME);
		  String rootID = (String)req.getPortletSession().getAttribute(ROOTIDPARAMNAME);
		  trace("Portlet ["+rootID+"] ("+sCmdName+"): processAction("+req.getParameterMap()+")");
		  if (rootID != null)
		  {
			  session = getSession(req);
			  if (session != null)
			  {
				  session.bindPortletSession(req.getPortletSession());
				  // Parse the request parameters
				  final Hashtable params = new Hashtable();
				  // Keeps only the first value of each parameter, because getParameter is used; a
				  // multi-valued field such as a=1&a=2 arrives as a=1.
				  for (Enumeration keys= req.getParameterNames(); keys.hasMoreElements(); )
				  {
					  String key = (String)keys.nextElement();
					  params.put(key, req.getParameter(key));
				  }
				  // Exec msg in transaction
				  final CATTransactionManager tm = CATTransactionManager.getInstance();
				  // Without a transaction manager, the message is translated directly in this
				  // thread. Otherwise the anonymous class receives the session, root ID and
				  // parameters through an Object array and unpacks them in that same order.
				  if (tm != null)
				  {
					  tm.runTransactional(false, new ICATTransactional() {
                          public void runTransactional(Object arg) throws Exception
                          {
                              Object[] args = (Object[])arg;
							  CATHTMLPortletHelper.translateMessage((CATSession)args[0], (String)args[1], (Hashtable)args[2], false);
                          }
                      }, new Object[] {session, rootID, params});
				  }
				  else
					  CATHTMLPortletHelper.translateMessage(session, rootID, params, false);
				  trace("Portlet ["+rootID+"] ("+sCmdName+"): end of processAction()");
			  }
			  else
				  trace("ERROR: CATSession not found!");
		  }
		  else
			  trace("ERROR: portlet ID not found!");
	  } catch (Throwable throwable) {
		  traceStack("Portlet ["+sCmdName+"]: exception in processAction()",throwable);
	  } finally {
		  if (session != null)
			  session.unbindPortletSession(req.getPortletSession(), false);
	  }
  }
  
  /**
   * Starts the JDialog command when no root ID exists yet, then renders it on every call.
   * Exceptions are logged, not thrown, so a failure leaves the response empty. Unbinding with true
   * in finally marks the end of the request.
   */
  public void render(RenderRequest req, RenderResponse res) throws PortletException, IOException
  {
	  String sCmdName = null;
	  CATJSR168Session session = null;
	  try {
		  sCmdName = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME);
		  session = getSession(req);
		  if (session != null)
		  {
			  session.bindPortletSession(req.getPortletSession());
			  // Accès à l'identifiant de page jdialog (stocké dans la session locale du portlet)
			  String rootID = (String)req.getPortletSession().getAttribute(ROOTIDPARAMNAME);
			  // A missing root ID means this portlet session has not been initialized. The
			  // manager's name is stored before the page ID is set and the command is activated,
			  // so processAction and getTitle can find it from then on.
			  if (rootID == null)
			  {
				  // First call
				  CATDocumentManager rootManager = null;
				  String sDoc = getPortletConfig().getInitParameter(JDIALOGDOC_SETTINGNAME);
				  trace("initialize command ["+sCmdName+"/"+sDoc+"]");
				  // Create navigation structure
				  rootManager = CATHTMLPortletHelper.newPortlet(session);
				  // Record data in portlet session
				  rootID = rootManager.getName();
				  req.getPortletSession().setAttribute(ROOTIDPARAMNAME, rootID);
				  // Initialize manager
				  rootManager._internalSetPageID(getPageID(req));
				  // Init (send command)
				  rootManager._internalDoActivate(true, sCmdName, sDoc);
				  trace(" --> Initialize new portlet: "+rootManager.getName()+" with command "+sCmdName);
			  }
			  trace("Portlet ["+rootID+"] ("+sCmdName+"): render()");
			  // Generate URL to reload e navigate
			  res.setContentType("text/html");
			  // The action URL is passed as the base URL, so links in the generated page post back
			  // to processAction.
			  PortletURL baseURL = res.createActionURL();
			  String szMainWindowMinWidth = req.getPreferences().getValue("MinWidth", null);
			  String szMainWindowMinHeight = req.getPreferences().getValue("MinHeight", null);
			  // A missing MinWidth or MinHeight preference becomes 0, and "640" becomes 640. A
			  // non-numeric value throws NumberFormatException, which the outer catch logs, and
			  // nothing is rendered.
			  int mainWindowMinWidth = szMainWindowMinWidth == null ? 0 : Integer.parseInt(szMainWindowMinWidth);
			  int mainWindowMinHeight = szMainWindowMinHeight == null ? 0 : Integer.parseInt(szMainWindowMinHeight);
			  // Generate page 
			  CATHTMLPortletHelper.render(session, rootID, res.getWriter(), baseURL.toString(), mainWindowMinWidth, mainWindowMinHeight);
			  trace("Portlet ["+rootID+"] ("+sCmdName+"): end of render()");
		  }
		  else
			  trace("ERROR: CATSession not found for portlet ["+sCmdName+"]");
	  } catch (Throwable throwable) {
		  traceStack("Portlet ["+sCmdName+"]: exception in render()", throwable);
	  } finally {
		  if (session != null)
			  session.unbindPortletSession(req.getPortletSession(), true);
	  }
  }
  
  /**
   * Returns the helper's title only when a root ID and a session both exist. In any other case,
   * and on any exception, it falls back to GenericPortlet's title. Unlike render, it does not bind
   * the portlet session to the thread.
   */
  public String getTitle(RenderRequest req)
  {
	String sCmdName = null;
	try {
	 	sCmdName = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME);
		String rootID = (String)req.getPortletSession().getAttribute(ROOTIDPARAMNAME);
		trace("Portlet ["+rootID+"] ("+sCmdName+"): doTitle()");
		if (rootID != null)
		{
			CATJSR168Session session = getSession(req);
			if (session != null)
			{
				return CATHTMLPortletHelper.getTitle(session, rootID);
			}
			else  trace("ERROR: CATSession not found!");
		}
		else  trace("ERROR: portlet ID not found!");
	} catch (Throwable throwable) {
		traceStack("Portlet ["+sCmdName+"]: exception in getTitle()",throwable);
	}
	return super.getTitle(req);
  }

  
  /**
   * Returns the CATSession cached in the application-scope portlet session, creating it on first
   * use. Because of that scope, every portlet of the web application within one user session
   * shares the same CATSession.
   */
  private CATJSR168Session getSession(PortletRequest req)
  {
	// Le CATSession est associée à la PortletSession
	CATJSR168Session session = (CATJSR168Session)req.getPortletSession().getAttribute("CATJSystem.CATSession", PortletSession.APPLICATION_SCOPE);
	if (session == null)
	{
	    // Creation de l'environment
	    trace("New JSR168Session...");
	    String environment = getPortletConfig().getInitParameter("Environment");
		String sLanguage = req.getLocale().getLanguage();
		CATEnvironment env = null;
		try
		{
			// A failing environment constructor is only logged. env stays null and creation
			// continues with it.
			env	= new CATEnvironment(environment);
		}
		catch (Exception e)
		{
			traceStack("Error: could not instanciate environment "+environment+":", e);
		}
		// connexion session system
	    CATPO po = (CATPO)CATServerManager.getServer(env, "CATJsyPO");
	    // recherche du proxy utilisateur
	    CATIUser user = null;
	    String login = null;
	    
	    // Try return the user name (may be null)
	    if (req.getUserPrincipal() != null)
	    {
	    	try {
	    		login = req.getUserPrincipal().getName();
	    		trace(" - req.getUserPrincipal().getName(): '"+login+"'");
	    	} catch (Exception err) {
	    		// Ignored: login stays null
	    	}
	    }
	    // Sinon on essaie d'utiliser PUMA
	    if (login == null) {
	    	try {
	    		Object home = new InitialContext().lookup("portletservice/com.ibm.portal.um.portletservice.PumaHome");
	    		if (home != null) {
			    	Object pumaHome = home.getClass().getMethod("getPortletService", new Class[] {Class.class}).invoke(home, new Object[] {Class.forName("com.ibm.portal.um.PumaHome")});
			    	Object prof = pumaHome.getClass().getMethod("getProfile", new Class[] {ServletRequest.class}).invoke(pumaHome, new Object[] {req});
			    	Object currentUser = prof.getClass().getMethod("getCurrentUser", new Class[] {}).invoke(prof, new Object[]{});
			    	List attributeNames = Arrays.asList(new String[] {"uid"});
			    	Map<String, Object> att = (Map)prof.getClass().getMethod("getAttributes", new Class[] {Class.forName("com.ibm.portal.um.Principal"), List.class}).invoke(prof, new Object[] {currentUser, attributeNames});
			    	login = (String)att.get("uid");
			    	trace(" - user retreived with PUMA: '"+login+"'");
	    		}
	    	} catch (Throwable err) {
	    		System.out.println("Warning: could not retreive login name with PUMA.");
	    		err.printStackTrace();
	    	}
	    }
	    // Compute user with login name
  		if (login != null)
  			user = po.getUserFromLogin(login);
  		// An unknown login, or no login at all, gives the anonymous user.
  		if (user == null)
			user = (CATIUser)po.getAnonymous();
  		// Create session
  		session = new CATJSR168Session(user, sLanguage, environment, po);

		// The context path comes from the request, or else from the environment's
		// CATServletRootURI value. One trailing slash is removed, so "/app/" becomes "/app". If
		// both are null, HTTP.ContextPath is not set.
		String ctxPath = req.getContextPath();
		trace(" - req.getContextPath(): "+ctxPath);
		if (ctxPath == null)
		{
			ctxPath = env.getValue("CATServletRootURI", null);
			trace("CATServletRootURI from env: "+ctxPath);
		}
		if (ctxPath != null)
		{
			if (ctxPath.endsWith("/"))
				ctxPath = ctxPath.substring(0, ctxPath.length()-1);
			session.setProperty("HTTP.ContextPath", ctxPath);
		}
		// Set server name
	    String serverScheme = req.getScheme();
	    int serverPort = req.getServerPort();
	    String portStr = "";
	    if ((serverScheme.equalsIgnoreCase("http") && serverPort != 80) || (serverScheme.equalsIgnoreCase("https") && serverPort != 443))
	      portStr = ":" + serverPort;
	    session.setProperty("HTTP.Server", serverScheme + "://" + req.getServerName() + portStr);
	    trace(" - set 'HTTP.Server': "+serverScheme + "://" + req.getServerName() + portStr);
	    // Set session ID
	    String sessionID = req.getRequestedSessionId();
        trace(" - req.getRequestedSessionId() present: "+(sessionID != null));
	    // The same requested session ID, which may be null, is stored under both keys.
	    session.setProperty("HTTP.Session", sessionID);
	    session.setProperty("HTTP.JSessionId", sessionID);
	    // Trace whether a cookie header is present
        trace(" - cookie present: "+(req.getProperty("cookie") != null));
	    // Set session object (portlet session)
	    session.setProperty("HTTP.SessionObject", req.getPortletSession());
	    // store session in portlet session
	    req.getPortletSession().setAttribute("CATJSystem.CATSession", session, PortletSession.APPLICATION_SCOPE);
	    // Binds the new session to this thread before initializing the portal session parameters
	    // with the user-agent header. The CATSession attribute is stored just before this, so
	    // later requests reuse this session.
	    session.bindPortletSession(req.getPortletSession());
	    // Init portal session parameters
	    CATHTMLPortletHelper.initPortalSession(session, 144, req.getProperty("user-agent")); 
	}
    return session;
  }
  
  /**
   * Reaches container-specific methods by reflection: getInternalPortletWindow, then
   * getCompositionId on its result. Any failure is logged and gives null, which render passes on
   * to _internalSetPageID.
   */
  private String getPageID(PortletRequest req)
  {
	  try {
		  // Container-specific methods, accessed by reflection
		  Object w = req.getClass().getMethod("getInternalPortletWindow", new Class[]{}).invoke(req, new Object[]{});
		  Object pid = w.getClass().getMethod("getCompositionId", new Class[]{}).invoke(w, new Object[]{});
		  trace("Portlet page ID: "+pid);
		  return pid.toString();
	  } catch (Exception err) {
		  traceStack("Error: could not retreive portlet pageID:", err);
		  return null;
	  }
  }
  
  /**
   * Prints the request attributes, parameters and properties to standard output. Each section has
   * its own try block, so a failure in one still lets the next be printed.
   */
  private static void dumpReq(PortletRequest req)
  {
      System.out.println("Attributes:");
	  try {
		  for (Enumeration enumeration = req.getAttributeNames(); enumeration.hasMoreElements(); )
		  {
			  String name = (String)enumeration.nextElement();
			  Object value = req.getAttribute(name);
			  System.out.println(" - attr ["+name+"]=["+value+"]");
		  }
	  } catch (Throwable throwable) {
		  System.out.println("Error:");
		  throwable.printStackTrace();
	  }
	  System.out.println("Parameters:");
	  try {
		  for (Enumeration enumeration = req.getParameterNames(); enumeration.hasMoreElements(); )
		  {
			  String name = (String)enumeration.nextElement();
			  String value = req.getParameter(name);
			  System.out.println(" - param ["+name+"]=["+value+"]");
		  }
	  } catch (Throwable throwable) {
		  System.out.println("Error:");
		  throwable.printStackTrace();
	  }
	  System.out.println("Properties:");
	  try {
		  for (Enumeration enumeration = req.getPropertyNames(); enumeration.hasMoreElements(); )
		  {
			  String name = (String)enumeration.nextElement();
			  String value = req.getProperty(name);
			  System.out.println(" - ppty ["+name+"]=["+value+"]");
		  }
	  } catch (Throwable throwable) {
		  System.out.println("Error:");
		  throwable.printStackTrace();
	  }
  }
  
  /**
   * Session that can be removed through the servlet session-binding callbacks. It keeps a map from
   * each thread to the portlet session bound for the current request, and while such a binding
   * exists it moves request listeners and volatile properties into that portlet session.
   */
  public static class CATJSR168Session extends CATSession implements HttpSessionBindingListener
  {
	private static CATTrace _trace = CATTrace.getTrace("CATJSR168Session");
	private static String REQUEST_LISTENERS_ATTR = "JdgRequestListeners";
	private static String VOLATILE_PROPERTIES_ATTR = "JdgVolatileProperties";
	  
  	/**
  	 * Maps the request thread to its PortletSession. Entries are added by bindPortletSession and
  	 * removed by unbindPortletSession.
  	 */
  	private Hashtable _threadToSession = new Hashtable();
	
	public CATJSR168Session(CATIUser user, String language, String environment, CATPO po)
	{
		super(user, language, environment, po);
		_trace.println("New session for "+user.getName());
	}

	public void valueBound(HttpSessionBindingEvent event) {}
	
	/**
	 * Calls the base invalidation directly, because the override below would only remove the
	 * session attribute again.
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		_trace.println("Session unbounded for "+getUser().getName());
		super.invalidateInternal();
	}
	  
	/**
	 * When a portlet session is known, only the cached attribute is removed, and the base
	 * invalidation is left to valueUnbound if the container delivers that event. Without a portlet
	 * session, the base invalidation runs here.
	 */
	public void invalidateInternal()
	{
		_trace.println("End of session for "+getUser().getName());
		PortletSession session = (PortletSession)getProperty("HTTP.SessionObject");
		if (session != null)
		{
			session.removeAttribute("CATJSystem.CATSession", PortletSession.APPLICATION_SCOPE);
		}
		else
			super.invalidateInternal();
	}
	  
	// Cas particulier pour synchronization de la session  
	public void sync()
	{
		// Calls a no-argument sync method on the portlet session's runtime class by reflection.
		// When no such method exists, getMethod throws, and the exception's stack trace is
		// printed.
		PortletSession session = (PortletSession)getProperty("HTTP.SessionObject");
		if (session != null)
		{
			Class sessClass = session.getClass();
			try {
		            // Utilisation de la réflexion...
		            Method syncMethod = sessClass.getMethod("sync", new Class[] {});
		            if (syncMethod != null)
		                    syncMethod.invoke(session, new Object[] {});
		    } catch (Exception err) {
		              err.printStackTrace();
		    }
		}
	}
	
	// Associe la PortletSession au thread courant
	public void bindPortletSession(PortletSession portletSession)
	{
		// Makes this the current CATSession and records which portlet session serves the calling
		// thread, so the overrides below can find it.
		CATSession.setCurrentSession(this);
		_threadToSession.put(Thread.currentThread(), portletSession);
	}
		
	public void unbindPortletSession(PortletSession portletSession, boolean bEndRequest)
    {
		// Only render passes true. The stored listeners are stopped in list order before the
		// attribute is removed, and then the volatile properties are dropped. The thread entry is
		// removed in both cases.
		if (bEndRequest)
		{
			// Stop the request listeners
			Vector listeners = (Vector)portletSession.getAttribute(REQUEST_LISTENERS_ATTR);
			if (listeners != null)
			{
				for (int i = 0; i < listeners.size(); i++)
				    ((CATRequestListener)listeners.elementAt(i)).stop(this);
				portletSession.removeAttribute(REQUEST_LISTENERS_ATTR);
			}
			// Clear the volatile properties
			portletSession.removeAttribute(VOLATILE_PROPERTIES_ATTR);
		}
		_threadToSession.remove(Thread.currentThread());
	}
    
    private PortletSession getCurrentPortletSession()
    {
    	return (PortletSession)_threadToSession.get(Thread.currentThread());
    }
  
	// Overrides: EndRequest and addRequestListener
	public void addRequestListener(CATRequestListener listener)
	{
		// While a portlet session is bound, listeners are kept in it instead of in the base
		// session. A listener already in the list, by equals, is not added again and is not
		// started a second time.
		PortletSession session = getCurrentPortletSession();
		if (session != null)
		{
			// Listeners stored in the portlet session
			Vector listeners = (Vector)session.getAttribute(REQUEST_LISTENERS_ATTR);
			if (listeners == null)
			{
				listeners = new Vector(1);
				session.setAttribute(REQUEST_LISTENERS_ATTR, listeners);
			}
			if (!listeners.contains(listener))
			{
				listeners.addElement(listener);
				listener.start(this);
			}
		}
		else // Cas standard: appel de la classe de base
			super.addRequestListener(listener);
	}
  
	public void endRequest()
	{
		// While bound, this does nothing, because unbindPortletSession with true does the
		// request-end work.
		if (getCurrentPortletSession() == null)
			super.endRequest();
	}
  
	// Surcharge: Volatile Properties
	public Enumeration getVolatileProperties()
	{
		// Returns null instead of an empty enumeration when no volatile property has been set
		// during this request.
		PortletSession currentPortletSession = getCurrentPortletSession();
		if (currentPortletSession != null)
		{
			Hashtable volatileProperties = (Hashtable)currentPortletSession.getAttribute(VOLATILE_PROPERTIES_ATTR);
			if (volatileProperties == null)
				return null;
			return volatileProperties.keys();
		}
		else
			return super.getVolatileProperties();
	}
	
	/**
	 * Properties set during processAction stay readable in the following render, because
	 * processAction unbinds without clearing them.
	 */
	public Object getVolatileProperty(String key)
	{
		PortletSession currentPortletSession = getCurrentPortletSession();
		if (currentPortletSession != null)
		{
			Hashtable volatileProperties = (Hashtable)currentPortletSession.getAttribute(VOLATILE_PROPERTIES_ATTR);
			if (volatileProperties == null)
				return null;
			return volatileProperties.get(key);
		}
		else
			return super.getVolatileProperty(key);
	}
	
	/**
	 * Returns the removed value, or null when the key or the whole table is absent.
	 */
	public Object removeVolatileProperty(String key)
	{
		PortletSession currentPortletSession = getCurrentPortletSession();
		if (currentPortletSession != null)
		{
			Hashtable volatileProperties = (Hashtable)currentPortletSession.getAttribute(VOLATILE_PROPERTIES_ATTR);
			if (volatileProperties == null)
				return null;
			return volatileProperties.remove(key);
		}
		else
			return super.removeVolatileProperty(key);
	}
	
	/**
	 * Creates the table on first use and stores it in the portlet session. Because the store is a
	 * Hashtable, a null key or value throws NullPointerException.
	 */
	public void setVolatileProperty(String key, Object object)
	{
		PortletSession currentPortletSession = getCurrentPortletSession();
		if (currentPortletSession != null)
		{
			Hashtable volatileProperties = (Hashtable)currentPortletSession.getAttribute(VOLATILE_PROPERTIES_ATTR);
			if (volatileProperties == null)
			{
				volatileProperties = new Hashtable();
				currentPortletSession.setAttribute(VOLATILE_PROPERTIES_ATTR, volatileProperties);
			}
			volatileProperties.put(key, object);
		}
		else
			super.setVolatileProperty(key, object);
	}
  }    
}
