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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * JSR168 portlet engine. Each instance of this portlet runs the JDialog command set in its
 * "StartCommand" init parameter.
 */
public class JDialogJSR168Portlet extends GenericPortlet
{
    /**
     * Monitor shared by all instances of this portlet.
     */
    static private CATIMonitor _trace           = CATMonitorManager.get("JDialogPortlet");
    /**
     * Init parameter naming the command each portlet instance runs.
     */
    static private String      JDIALOGCMD_SETTINGNAME = "StartCommand";
    static private String      JDIALOGDOC_SETTINGNAME = "Document";
    /**
     * Portlet session attribute holding the name of this portlet's application.
     */
    static private String      ROOTIDPARAMNAME = "JdgID";

  private void trace(String trmsg) {
	  _trace.traceText(trmsg) ;
  }
  private void traceStack(String msg,Throwable err) {
	  // Throwables that are not Exceptions reach the monitor as text only. Every error is also
	  // printed with its stack to standard error.
	  if (err instanceof Exception)
		  _trace.traceException(msg, (Exception)err) ;
	  else
		  _trace.traceText(msg) ;
	  System.err.println("JDialogJSR168Portlet Error: "+msg) ;
	  err.printStackTrace(System.err) ;
  }

   /**
    * <p>Called by the portal when initializing this portlet instance <br>
    *    Logs the command set for this instance
    * @param config the portlet configuration
    * @exception PortletException as an exception specific to this portlet
    */

  @Override
	public void init(PortletConfig config) throws PortletException
  {
    super.init(config);

    // Log the command
    trace("JDialog JSR168 Portlet: init() - StartCommand=["+config.getInitParameter(JDIALOGCMD_SETTINGNAME)+"]") ;
  }

   /**
    * <p>Called by the portal when destroying this portlet instance <br>
    *    Logs the command set for this instance
    */

  @Override
	public void destroy()
  {
    // Log the command
    trace("JDialog JSR168 Portlet: destroy() - StartCommand=["+getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME)+"]") ;
    super.destroy() ;
  }


   /**
    * Called when the window gets a user interaction (button click, ...).
    * The portlet gets the proper session and calls CATHTMLPortletHelper.translateMessage with the request parameters.
    * @param req ActionRequest specific request from portal device
    * @param resp ActionResponse specific response for portal device
    */

  @SuppressWarnings({"unchecked","rawtypes"})
	public void processAction(ActionRequest req, ActionResponse resp) throws PortletException, IOException
  {
    CATJSR168Session session;
    String startCommand = null ;
    session = null ;

    try {
      startCommand = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME) ;
      String rootId = (String) req.getPortletSession().getAttribute(ROOTIDPARAMNAME);
      trace("Portlet ["+rootId+"] ("+startCommand+"): processAction("+ req.getParameterMap() +")") ;

      // The ID is only stored by render, so an action arriving before any render is traced and
      // ignored.
      if (rootId == null) {
        trace("ERROR: portlet ID not found!") ;
      } else {
        session = getSession(req) ;
        if (session == null) {
          trace("ERROR: CATSession not found!") ;
        } else {
          session.bindPortletSession(req.getPortletSession());
          Hashtable msgParams = new Hashtable();
          Enumeration names = req.getParameterNames() ;
          while(names.hasMoreElements()) {
            String mname = (String)names.nextElement() ;
            msgParams.put(mname, req.getParameter(mname));
          }
          // The transactional callback reads these back by position: session, root ID, then
          // parameters. Keep the order and the casts in step.
          final Object params[] = { session, rootId, msgParams } ;
          CATTransactionManager tmgr = CATTransactionManager.getInstance() ;
          if (tmgr != null) {
            tmgr.runTransactional(
                    false,
                    new ICATTransactional() {
                        public void runTransactional(Object prms) throws Exception {
                          Object myp[] = (Object[]) prms ;
                          CATHTMLPortletHelper.translateMessage((CATSession)myp[0],(String)myp[1], (Hashtable)myp[2], false) ;
                        }
                    },
                    params) ;
          } else {
            CATHTMLPortletHelper.translateMessage(session,rootId,msgParams,false) ;
          }

          trace("Portlet ["+rootId+"] ("+startCommand+"): end of processAction()") ;
        }
      }
    } catch (Throwable e) {
      traceStack("Portlet ["+startCommand+"]: exception in processAction()",e) ;
    } finally {
      // Always unbinds so the thread-to-session entry does not outlive the request on a pooled
      // thread. The action phase passes false, so listeners and volatile properties set here
      // survive until the end of the following render.
      if (session != null)
        session.unbindPortletSession(req.getPortletSession(), false);
    }
    return ;
  }


  /**
   * Renders the portlet's document in HTML form, creating the application on the first call.
   * @param req RenderRequest specific request from portal device
   * @param resp RenderResponse specific response for portal device
   */

  public void render(RenderRequest req, RenderResponse resp) throws PortletException, IOException
  {
    CATJSR168Session session ;
    String startCommand = null ;
    session = null ;

    try {
      startCommand = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME) ;
      session = getSession(req) ;

      if (session == null) {
        trace("ERROR: CATSession not found for portlet ["+startCommand+"]") ;
      } else {
        session.bindPortletSession(req.getPortletSession());

        // Get an ID for this portlet, and create the application if necessary
        String rootId = (String) req.getPortletSession().getAttribute(ROOTIDPARAMNAME);
        // First render for this portlet session: the ID is taken from the new application's name
        // and stored before activation, so later actions, renders and titles find it.
        if (rootId == null) {
          String startDocument = getPortletConfig().getInitParameter(JDIALOGDOC_SETTINGNAME);
          trace("initialize command ["+startCommand+"/"+startDocument+"]") ;
          CATDocumentManager application = CATHTMLPortletHelper.newPortlet(session) ;
          rootId = application.getName() ;
          req.getPortletSession().setAttribute(ROOTIDPARAMNAME,rootId) ;
          application._internalSetPageID(getPageID(req)) ;
          application._internalDoActivate(true,startCommand,startDocument);
          trace(" --> Initialize new portlet: "+application.getName()+ " with command "+startCommand) ;
        }

        trace("Portlet ["+rootId+"] ("+startCommand+"): render()") ;

        resp.setContentType("text/html");
        PortletURL actionUrl = resp.createActionURL();
        String widthdefault = req.getPreferences().getValue("MinWidth",null);
        String heightdefault = req.getPreferences().getValue("MinHeight",null);
        // A missing preference gives 0. A non-numeric value makes parseInt throw, which the catch
        // below traces, and nothing is rendered.
        int widthVal = (widthdefault == null) ? 0 : Integer.parseInt(widthdefault);
        int heightVal = (heightdefault == null) ? 0 : Integer.parseInt(heightdefault);

        CATHTMLPortletHelper.render(session,rootId,resp.getWriter(),actionUrl.toString(), widthVal, heightVal);

        trace("Portlet ["+rootId+"] ("+startCommand+"): end of render()") ;
      }
    } catch (Throwable e) {
      traceStack("Portlet ["+startCommand+"]: exception in render()",e) ;
    } finally {
      // The render phase passes true, which stops the request listeners and drops the volatile
      // properties gathered since the last render.
      if (session != null)
        session.unbindPortletSession(req.getPortletSession(), true) ;
    }

    return ;
  }


  /**
   * Returns the title given by the portlet's application, or the default title if it is not available.
   * @param req RENDER specific request for the portal device
   */

  public String getTitle(RenderRequest req)
  {
	// Any missing ID, missing session or exception falls back to the portal's default title.
	String startCommand = null ;

	try {
		startCommand = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME) ;
        String rootId = (String) req.getPortletSession().getAttribute(ROOTIDPARAMNAME) ;

		trace("Portlet ["+rootId+"] ("+startCommand+"): doTitle()") ;

		if (rootId == null) {
		  trace("ERROR: portlet ID not found!") ;
		  return super.getTitle(req);
		} else {
		  CATJSR168Session session = getSession(req) ;
		  if (session == null) {
			  trace("ERROR: CATSession not found!") ;
			  return super.getTitle(req);
		  } else
			return CATHTMLPortletHelper.getTitle(session,rootId) ;
		}
	} catch (Throwable e) {
		traceStack("Portlet ["+startCommand+"]: exception in getTitle()",e) ;
		return super.getTitle(req);
	}
  }


    /**
     * Returns the session stored in the portlet session, creating it if necessary
     * @param req PortletRequest portlet request with session information
     */

  private CATJSR168Session getSession(PortletRequest req) {
    CATJSR168Session session ;

    // Stored in application scope, so every portlet of this web application shares one CATSession
    // per user session.
    session = (CATJSR168Session)req.getPortletSession().getAttribute("CATJSystem.CATSession",PortletSession.APPLICATION_SCOPE) ;

    if (session == null) {
      trace("New JSR168Session...") ;
      final String envName = getPortletConfig().getInitParameter("Environment") ;
      String language = req.getLocale().getLanguage();
      CATEnvironment env = null ;
      try {
        env = new CATEnvironment(envName) ;
      } catch (Exception e) {
        traceStack("Error: could not instanciate environment "+envName+":",e) ;
      }
      CATPO po = (CATPO) CATServerManager.getServer(env,"CATJsyPO") ;
      CATIUser user = null ;
      String login = null ;
      if (req.getUserPrincipal() != null) {
        try {
          login = req.getUserPrincipal().getName() ;
          trace(" - req.getUserPrincipal().getName(): '"+login+"'") ;
        } catch (Exception e) {
        }
      }
      // Falls back to the remote user when there is no principal or reading its name failed. No
      // login, or a login the PO does not know, gives the anonymous user.
      if (login == null) {
          login = req.getRemoteUser();
          trace(" - req.getRemoteUser(): '"+login+"'") ;
      }
      if (login != null)
        user = po.getUserFromLogin(login) ;
      if (user == null) {
        user = (CATIUser)po.getAnonymous() ;
      }
      session = new CATJSR168Session(user,language,envName,po) ;
      String contextPath = req.getContextPath() ;
      trace(" - req.getContextPath(): "+contextPath) ;
      if (contextPath == null) {
        contextPath = env.getValue("CATServletRootURI",null) ;
        trace("CATServletRootURI from env: "+contextPath) ;
      }
      if (contextPath != null) {
          // Drops one trailing slash, e.g. "/app/" becomes "/app".
          if (contextPath.endsWith("/"))
              contextPath = contextPath.substring(0,contextPath.length()-1) ;
          session.setProperty("HTTP.ContextPath",contextPath) ;
      }

      // The port is left out of the server URL when it is the default one for the scheme
      String scheme = req.getScheme();
      int serverPort = req.getServerPort() ;
      String portSuffix = "";
      if ((scheme.equalsIgnoreCase("http") && serverPort != 80) ||
          (scheme.equalsIgnoreCase("https") && serverPort != 443))
    	  portSuffix = ":"+serverPort ;
      session.setProperty("HTTP.Server",scheme+"://"+req.getServerName()+portSuffix) ;
trace(" - set 'HTTP.Server': "+scheme+"://"+req.getServerName()+portSuffix);
      // May be null when the request names no session; both properties then hold null.
      String session_id = req.getRequestedSessionId();
      trace(" - req.getRequestedSessionId(): "+session_id) ;
      session.setProperty("HTTP.Session",session_id) ;
      session.setProperty("HTTP.JSessionId",session_id) ;
      trace(" - get cookie: "+req.getProperty("cookie")) ;
      // invalidateInternal and sync read the portlet session back from this property.
      session.setProperty("HTTP.SessionObject", req.getPortletSession()) ;

      req.getPortletSession().setAttribute("CATJSystem.CATSession",session,PortletSession.APPLICATION_SCOPE) ;
      // Binds at once so the initialisation below runs with this session current and mapped to the
      // calling thread.
      session.bindPortletSession(req.getPortletSession());

      CATHTMLPortletHelper.initPortalSession(session, 144, req.getProperty("user-agent")) ;
    }
    return session ;
  }

  static public class CATJSR168Session extends CATSession implements HttpSessionBindingListener {
    private static CATTrace _trace = CATTrace.getTrace("CATJSR168Session") ;
    private static String REQUEST_LISTENERS_ATTR = "JdgRequestListeners";
    private static String VOLATILE_PROPERTIES_ATTR = "JdgVolatileProperties";
    /**
     * Keyed by thread so concurrent requests of one user, each on its own thread, see their own
     * portlet session through getCurrentPortletSession.
     */
    private Hashtable _threadToSession = new Hashtable() ;

	public CATJSR168Session(CATIUser user, String clientlang, String environmentName, CATPO catjsypo) {
      super(user, clientlang, environmentName, catjsypo);
	  _trace.println("New session for "+user.getName());
	}
	public void valueBound(HttpSessionBindingEvent event) {
	}
	/**
	 * Removing the attribute in invalidateInternal below makes the container unbind this object
	 * and call here, so this calls the base invalidateInternal directly; calling the override
	 * instead would loop back into attribute removal.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
	  _trace.println("Session unbounded for "+getUser().getName());
	  super.invalidateInternal();
	}
	/**
	 * When a portlet session is known, the session ends by removing it from that session and
	 * letting valueUnbound do the base cleanup. Only without one is the base cleanup run here.
	 */
	public void invalidateInternal() {
	  _trace.println("End of session for "+getUser().getName());
      PortletSession ps = (PortletSession) getProperty("HTTP.SessionObject") ;
      if (ps != null)
        ps.removeAttribute("CATJSystem.CATSession",PortletSession.APPLICATION_SCOPE) ;
      else
        super.invalidateInternal();
	}

    public void sync() {
      // Calls a no-argument sync method through reflection when the portal's session class has
      // one. When it does not, getMethod throws, and the error is only printed.
      PortletSession ps = (PortletSession) getProperty("HTTP.SessionObject") ;
      if (ps != null) {
        Class cl = ps.getClass() ;
        Method m ;
        try {
          m = cl.getMethod("sync", null);
          if (m != null) {
            m.invoke(ps, null) ;
          }
        } catch (Exception e) {
          e.printStackTrace() ;
        }
      }
    }
	public void bindPortletSession(PortletSession portsession) {
	  // Makes this the current CATSession for the thread and records which portlet session the
	  // thread serves; unbindPortletSession removes the record.
	  CATSession.setCurrentSession(this) ;
	  _threadToSession.put(Thread.currentThread(),portsession) ;
	}
	public void unbindPortletSession(PortletSession portsession, boolean isRenderPhase) {
	  // Request listeners and volatile properties are only cleared at the end of the render phase
	  if (isRenderPhase) {
	    // Every listener is stopped before the list is removed, so the next request starts with an
	    // empty list and listeners are added and started again.
	    Vector v = (Vector) portsession.getAttribute(REQUEST_LISTENERS_ATTR);
	    if (v != null) {
	      for (int i = 0 ; i < v.size() ; i++) {
		    ((CATRequestListener)v.elementAt(i)).stop(this);
		  }
		  portsession.removeAttribute(REQUEST_LISTENERS_ATTR);
	    }
	    portsession.removeAttribute(VOLATILE_PROPERTIES_ATTR) ;
	  }

	  _threadToSession.remove(Thread.currentThread());
	}
	private PortletSession getCurrentPortletSession() {
	  return (PortletSession) _threadToSession.get(Thread.currentThread());
	}
	/**
	 * Adds a request listener. It will be notified at the start of request, with the start() and at the end with the stop() method.
	 * The listener is stored in the portlet session bound to the current thread; without one, CATSession handles it.
	 */
	public void addRequestListener(CATRequestListener listener) {
	  PortletSession ps = getCurrentPortletSession() ;
	  if (ps != null) {
	    Vector v = (Vector) ps.getAttribute(REQUEST_LISTENERS_ATTR);
	    if (v == null) {
		  v = new Vector(1);
		  ps.setAttribute(REQUEST_LISTENERS_ATTR,v);
	    }
	    // A listener already in the list is neither added nor started a second time.
	    if (!v.contains(listener)) {
		  v.addElement(listener);
		  listener.start(this);
	    }
	  } else { // No portlet session bound to this thread
		super.addRequestListener(listener);
      }
	}
	/**
	 * Ends the request only when no portlet session is bound to the current thread.
	 */
	public void endRequest() {
	  // While a portlet session is bound, request end is handled by unbindPortletSession in the
	  // render phase, not here.
	  if (getCurrentPortletSession() == null)
		super.endRequest() ;
	}
    /**
     * Returns the volatile property names of the current portlet session.
     */
    public Enumeration getVolatileProperties() {
	  PortletSession ps = getCurrentPortletSession() ;
	  if (ps != null) {
        // Returns null rather than an empty enumeration when no volatile property was set in this
        // portlet session.
        Hashtable ht = (Hashtable) ps.getAttribute(VOLATILE_PROPERTIES_ATTR) ;
        if (ht == null)
          return null ;
        return ht.keys();
	  } else { // No portlet session bound to this thread
	    return super.getVolatileProperties();
      }
    }
    /**
     * Returns a volatile property of the current portlet session.
     */
    public Object getVolatileProperty(String key) {
	  PortletSession ps = getCurrentPortletSession() ;
	  if (ps != null) {
        Hashtable ht = (Hashtable) ps.getAttribute(VOLATILE_PROPERTIES_ATTR) ;
        if (ht == null)
          return null ;
        return ht.get(key);
	  } else { // No portlet session bound to this thread
	    return super.getVolatileProperty(key);
      }
    }
    /**
     * Removes a volatile property of the current portlet session.
     */
    public Object removeVolatileProperty(String key) {
	  PortletSession ps = getCurrentPortletSession() ;
	  if (ps != null) {
        Hashtable ht = (Hashtable) ps.getAttribute(VOLATILE_PROPERTIES_ATTR) ;
        if (ht == null)
          return null ;
        return ht.remove(key);
	  } else { // No portlet session bound to this thread
	    return super.removeVolatileProperty(key);
      }
    }
    /**
     * Sets a volatile property of the current portlet session.
     */
    public void setVolatileProperty(String key, Object prop) {
	  PortletSession ps = getCurrentPortletSession() ;
	  if (ps != null) {
        Hashtable ht = (Hashtable) ps.getAttribute(VOLATILE_PROPERTIES_ATTR) ;
        // The table is created on first use and lives until the end of the next render phase.
        if (ht == null) {
        	ht = new Hashtable() ;
        	ps.setAttribute(VOLATILE_PROPERTIES_ATTR,ht) ;
        }
        ht.put(key, prop);
	  } else { // No portlet session bound to this thread
	    super.setVolatileProperty(key, prop);
      }
    }
  }

  private String getPageID(PortletRequest req) {
	  Class portReqClass ;
	  final String methName = "getInternalPortletWindow" ;
	  final String GETCOMPOSITIONID = "getCompositionId" ;
	  Object result = null ;

    // The page ID is read through implementation-specific methods of the portal's request
    try {
      // Reads the page ID through two portal-specific methods found by reflection. A missing
      // method or a null intermediate result ends in the catch, and null is returned.
      portReqClass = req.getClass() ;
      Method m = portReqClass.getMethod(methName, null) ;
      Object misc = m.invoke(req,null) ;
      Class miscCl = misc.getClass() ;
      m = miscCl.getMethod(GETCOMPOSITIONID,null) ;
      result = m.invoke(misc, null) ;
      trace("Portlet page ID: "+result) ;
      return result.toString() ;

    } catch (Exception e) {
      traceStack("Error: could not retreive portlet pageID:",e) ;
      return null ;
    }
  }

  static private void dumpReq(PortletRequest req) {

    System.out.println("Attributes:") ;
    String pname = null ;
    Object pval = null ;
    // Each section has its own try so a failure while listing one kind of value does not skip the
    // others.
    try {
      Enumeration e = req.getAttributeNames() ;
      while(e.hasMoreElements()) {
        pname = (String) e.nextElement();
        pval = req.getAttribute(pname) ;
        System.out.println(" - attr ["+pname+"]=["+pval+"]") ;
      }
    } catch(Throwable e) {
      System.out.println("Error:") ;
      e.printStackTrace();
    }
    System.out.println("Parameters:") ;
    try {
      Enumeration e = req.getParameterNames() ;
      while(e.hasMoreElements()) {
        pname = (String) e.nextElement();
        pval = req.getParameter(pname) ;
        System.out.println(" - param ["+pname+"]=["+pval+"]") ;
      }
    } catch(Throwable e) {
      System.out.println("Error:") ;
      e.printStackTrace();
    }
    System.out.println("Properties:") ;
    try {
      Enumeration e = req.getPropertyNames() ;
      while(e.hasMoreElements()) {
        pname = (String) e.nextElement();
        pval = req.getProperty(pname) ;
        System.out.println(" - ppty ["+pname+"]=["+pval+"]") ;
      }
    } catch(Throwable e) {
      System.out.println("Error:") ;
      e.printStackTrace();
    }
  }
}
