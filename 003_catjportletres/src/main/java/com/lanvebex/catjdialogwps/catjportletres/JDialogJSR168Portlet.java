/*
 * Runs a dialog engine inside a portal as a portlet, and keeps one CATJSR168Session per user in
 * the application scope of the portlet session. render creates the session and, on the first
 * visit, the dialog document whose name is kept under JdgID. It then renders that document to HTML
 * and, when the container rewrites URLs, sends the output's links through a proxy servlet.
 * processAction passes the request parameters to CATHTMLPortletHelper.translateMessage for the
 * document that render created. Every entry point binds the session to the current thread first
 * and unbinds it in a finally block. The unbind at the end of render clears the per-request
 * listeners and volatile properties.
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
import com.lanvebex.catjsystem.catjsywsrp.CATSharedSessionTable;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class JDialogJSR168Portlet extends GenericPortlet {
    /**
     * Shared by every instance of this portlet; trace and traceStack write to it.
     */
    private static CATIMonitor _trace = CATMonitorManager.get("JDialogPortlet");
    /**
     * Names of init parameters: the command and the document name passed when the dialog document
     * is first activated in render.
     */
    private static String JDIALOGCMD_SETTINGNAME = "StartCommand";
    private static String JDIALOGDOC_SETTINGNAME = "Document";

    private void trace(String msg) {
        _trace.traceText(msg);
    }

    /**
     * Exceptions reach the monitor with their stack, while other Throwables such as Errors reach
     * it only as text; either way the stack also goes to standard error.
     */
    private void traceStack(String msg, Throwable t) {
        if (t instanceof Exception) {
            _trace.traceException(msg, (Exception)t);
        } else {
            _trace.traceText(msg);
        }
        System.err.println("JDialogJSR168Portlet Error: " + msg);
        t.printStackTrace(System.err);
    }
    
    public void init(PortletConfig portletconfig) throws PortletException {
        super.init(portletconfig);
        trace("JDialog JSR168 Portlet: init() - StartCommand=[" +
              portletconfig.getInitParameter(JDIALOGCMD_SETTINGNAME) + "]");
    }

    public void destroy() {
        trace("JDialog JSR168 Portlet: destroy() - StartCommand=[" +
              getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME) + "]");
        super.destroy();
    }
    
    /**
     * Portlet-scope session attribute holding the name of this window's dialog document; render
     * sets it on first display, and processAction and getTitle give up while it is absent.
     */
    private static String ROOTIDPARAMNAME = "JdgID";
    /**
     * Handles a form post or link from the rendered dialog by forwarding every request parameter
     * to the document named by JdgID. Any failure is logged and swallowed, so the portal still
     * sees a normal completion.
     */
    public void processAction(ActionRequest request,
                              ActionResponse response)
    throws PortletException, IOException {
        
        String command_name = null;
        CATJSR168Session ses = null;
        
        try {
            command_name = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME);
            String rootId = (String)request.getPortletSession().getAttribute(ROOTIDPARAMNAME);
            
            
            trace("Portlet [" + rootId + "] (" + command_name + "):" +
                  " processAction(" + request.getParameterMap() + ")");
    
            // An action arriving before any render finds no document and is dropped without
            // telling the portal.
            if (rootId == null) {
                trace("ERROR: portlet ID not found!");
                return;
            }
      
            // Passes isWSRP false and no proxy URL, so a session that has to be created here
            // records no proxy URL.
            ses = getSession(request, false, null);
            if (ses == null) {
                trace("ERROR: CATSession not found!");
                return;
            }
            // Binding maps this thread to the portlet session, so volatile properties and request
            // listeners used during translateMessage land in this window's session; the finally
            // block unbinds with false, which keeps them for the following render.
            ses.bindPortletSession(request.getPortletSession());
            
            // Only the first value of each parameter is kept, because getParameter returns the
            // first value of a multi-valued parameter.
            final Hashtable jdgParams = new Hashtable();
            {
                Enumeration eParms = request.getParameterNames();
                while (eParms.hasMoreElements()) {
                    String key = (String)eParms.nextElement();
                    jdgParams.put(key, request.getParameter(key));
                }
            }
            
            // With a transaction manager the three values travel as an Object[] in the order
            // session, root id, parameters, and the anonymous callback unpacks them in that same
            // order; without one, the call is made directly.
            CATTransactionManager tman = CATTransactionManager.getInstance();
            if (null != tman) {
                tman.runTransactional(false,
                                      new ICATTransactional() {
                    public void runTransactional(Object data) throws Exception {
                        Object[] ctx = (Object[])data;
                        CATSession ses = (CATSession)ctx[0];
                        String rootId = (String)ctx[1];
                        Hashtable jdgParams = (Hashtable)ctx[2];
                        CATHTMLPortletHelper.translateMessage(ses, rootId, jdgParams, false);
                    }
                },
                                      new Object[] { ses, rootId, jdgParams });
            } else {
                CATHTMLPortletHelper.translateMessage(ses, rootId, jdgParams, false);
            }
    
            trace("Portlet [" + rootId + "] (" + command_name + "): end of processAction()");
        } catch (Throwable t) {
            traceStack("Portlet [" + command_name + "]: exception in processAction()", t);
        } finally {
            if (null != ses) {
                ses.unbindPortletSession(request.getPortletSession(), false);
            }
        }
    }
    
    /**
     * Renders the dialog into a buffer and writes it to the response. In isWSRP mode it first
     * tells the proxy servlet where this application lives, then rewrites the URLs in the output
     * so they go through the proxy.
     */
    public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        boolean isWSRP;
        String proxyURL = null;
        {
            // isWSRP and proxyURL belong to this render, and getSession reads them when it
            // creates a session.
            isWSRP = false;
            String servletURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath()
                                        + "/test.js";
            
            if (!servletURL.equals(response.encodeURL(servletURL))) {
                isWSRP = true;
                
                proxyURL = getPortletConfig().getInitParameter("proxy.servlet.url");
                if (proxyURL == null) {
                    System.err.println("No indication of the CATJDialogProxy URL !!");
                    proxyURL = "error";
                }
                
                String myLocation = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
                
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(proxyURL);
                    connection = (HttpURLConnection)url.openConnection();
                    
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    
                    // URL encoding leaves only ASCII characters, so content.length() equals the
                    // byte count that writeBytes sends, and the Content-Length header matches the
                    // body.
                    String content = "ResourceROOT=" + URLEncoder.encode(myLocation, "UTF-8");
                    
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Content-Length", content.length() + "");
                    
                    DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                    writer.writeBytes(content);
                    writer.flush();
                    writer.close();
                    
                    // The proxy's reply is only echoed to standard output; nothing here reads it
                    // further.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while (null != (line = reader.readLine())) {
                        System.out.println(line);
                    }
                    reader.close();
                } catch (MalformedURLException malformedException) {
                    System.err.println("MalformedURLException; " + malformedException);
                } catch (IOException ioException) {
                    System.err.println("IOException; " + ioException.getMessage());
                    if (connection != null) connection.disconnect();
                }

            }
        }
        
        String command_name = null;
        CATJSR168Session ses = null;
        try {
            command_name = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME);
            
            // isWSRP and proxyURL matter only when getSession has to create the session; an
            // existing session keeps the values it was created with.
            ses = getSession(request, isWSRP, proxyURL);
            if (ses == null) {
                trace("ERROR: CATSession not found for portlet [" + command_name + "]");
                return;
            }
            ses.bindPortletSession(request.getPortletSession());
            
            String rootId = (String)request.getPortletSession().getAttribute(ROOTIDPARAMNAME);
            
            // First render of this window: create the dialog document and remember its name in the
            // portlet session.
            if (rootId == null) {
                String doc_name = getPortletConfig().getInitParameter(JDIALOGDOC_SETTINGNAME);
                trace("initialize command [" + command_name + "/" + doc_name + "]");
                
                // The name is stored before activation, so if _internalDoActivate throws, the id
                // stays set and later renders skip initialisation.
                CATDocumentManager portlet = CATHTMLPortletHelper.newPortlet(ses);
                rootId = portlet.getName();
                request.getPortletSession().setAttribute(ROOTIDPARAMNAME, rootId);

                // The page id is read only in direct mode, through container internals in
                // getPageID, and may be null when that lookup fails.
                if (!isWSRP) {
                    portlet._internalSetPageID(getPageID(request));
                }

                portlet._internalDoActivate(true, command_name, doc_name);
                trace(" --> Initialize new portlet: " + portlet.getName() + " with command " + command_name);
            }
    
            trace("Portlet [" + rootId + "] (" + command_name + "): render()");
            
            response.setContentType("text/html");
            // Calls this class's getTitle, which now finds the root id set above.
            response.setTitle(getTitle(request));
            PortletURL u = response.createActionURL();
    
            // Minimum size preferences default to 0 when absent; a non-numeric value throws
            // NumberFormatException, which the catch below logs, and nothing is written.
            String slenX = request.getPreferences().getValue("MinWidth", null);
            String slenY = request.getPreferences().getValue("MinHeight", null);
            int lenX = (slenX == null ? 0 : Integer.parseInt(slenX));
            int lenY = (slenY == null ? 0 : Integer.parseInt(slenY));
            CharArrayWriter writer = new CharArrayWriter();
            // Rendering into a buffer lets the isWSRP branch rewrite the HTML before anything
            // reaches the response.
            CATHTMLPortletHelper.render(ses, rootId, writer, u.toString(), lenX, lenY);
            String retValue = "";
            if (isWSRP) {
                String html = writer.toString();
                
                // rewrite URLs under the context path so they go through the proxy servlet
                String regEx = "([\"|'|,]?)(" + request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + ")?("
                               + request.getContextPath() + "/?.*?)([\"|']?)([\\s|>|;|,|\"])";
                
                String replacement;
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(html);
                StringBuffer resultString = new StringBuffer();
                
                int startRegion = 0;
                while (m.find()) {
                    // The portlet session id goes into each rewritten URL as a psID segment;
                    // getSession uses the same id as the key in CATSharedSessionTable.
                    String sessionId = request.getPortletSession().getId();
                    // Group 3 begins with the context path, so firstSlash marks where the path
                    // below the context root starts; for "/app/res/img.gif", firstSlash is 4 and
                    // secondSlash is 8.
                    int firstSlash = m.group(3).indexOf('/', 1);
                    if (firstSlash == -1) {
                        firstSlash = m.group(3).length();
                    }
                    int secondSlash = m.group(3).indexOf('/', firstSlash + 1);
                    int queryhook = m.group(3).indexOf('?', firstSlash + 1);
                    String tagExt;
                    // With no further slash or query, the segment and psID are appended:
                    // "/app/test.js" becomes proxyURL + "/test.js/psID=" + id.
                    if (secondSlash == -1 && queryhook == -1) {
                          tagExt =  proxyURL +
                                       m.group(3).substring(firstSlash, m.group(3).length())
                                       + "/psID=" + sessionId;

                    } else if (queryhook == -1 || secondSlash < queryhook && secondSlash > -1) {
                        tagExt =  proxyURL
                                       + m.group(3).substring(firstSlash, secondSlash) + "/psID="
                                       + sessionId + m.group(3).substring(secondSlash, m.group(3).length());
                    } else {
                        tagExt =  proxyURL +
                                       m.group(3).substring(firstSlash, queryhook)
                                       + "/psID=" + sessionId + m.group(3).substring(queryhook, m.group(3).length());
                    }
                    int pos = tagExt.indexOf("//", 7);
                    if (pos > -1) {
                       tagExt = tagExt.substring(0, pos) + tagExt.substring(pos + 1);
                    }
                   
                    // quoteReplacement keeps any '$' or '\' in the URL literal, and groups 1, 4
                    // and 5 restore the surrounding quote and terminator; the server prefix in
                    // group 2 is dropped because the proxy URL replaces it.
                    replacement="$1" + Matcher.quoteReplacement(tagExt) +"$4$5";
                    
                    m.appendReplacement(resultString,replacement);

                    
                }
                m.appendTail(resultString);
                retValue = resultString.toString();
            } else {
                retValue = writer.toString();
            }
           
            response.getWriter().write(retValue);
            trace("Portlet [" + rootId + "] (" + command_name + "): end of render()");
        } catch (Throwable t) {
            traceStack("Portlet [" + command_name + "]: exception in render()", t);
        } finally {
            // true marks the end of the request cycle: started request listeners are stopped, and
            // the volatile properties in the portlet session are discarded.
            if (null != ses) {
                ses.unbindPortletSession(request.getPortletSession(), true);
            }
        }
    }

    /**
     * Gets the title from the dialog document, falling back to the portal's default title when
     * there is no document id, no session, or an exception.
     */
    public String getTitle(RenderRequest request) {
        String command_name = null; 
        try {
            CATJSR168Session ses;
            command_name = getPortletConfig().getInitParameter(JDIALOGCMD_SETTINGNAME);
            String rootId = (String)request.getPortletSession().getAttribute(ROOTIDPARAMNAME);
            
            trace("Portlet [" + rootId + "] (" + command_name + "): doTitle()");
            
            if (rootId == null) {
                trace("ERROR: portlet ID not found!");
                return super.getTitle(request);
            }
            
            ses = getSession(request, false, null);
            if (ses == null) {
                trace("ERROR: CATSession not found!");
                return super.getTitle(request);
            }
            
            return CATHTMLPortletHelper.getTitle(ses, rootId);
            
        } catch (Throwable t) {
            traceStack("Portlet [" + command_name + "]: exception in getTitle()", t);
            return super.getTitle(request);
        }
    }

    /**
     * Returns the user's session from the application scope of the portlet session, so every
     * portlet window of this application in the same user session shares it, and creates and
     * registers one on a miss. The new session gets the user, language, context path, server URL
     * and HTTP session id as properties.
     */
    private CATJSR168Session getSession(PortletRequest request, boolean isWSRP, String proxyURL) {
        CATJSR168Session ses = (CATJSR168Session)
                request.getPortletSession().getAttribute("CATJSystem.CATSession",
                                                         PortletSession.APPLICATION_SCOPE);
        if (ses == null) {
            trace("New JSR168Session...");
            String env_name = getPortletConfig().getInitParameter("Environment");
            String userLang = request.getLocale().getLanguage();
            CATEnvironment cenv = null;
            // A failing environment constructor leaves cenv null, which is used only if the
            // context path is also null.
            try {
                cenv = new CATEnvironment(env_name);
            } catch (Exception e1) {
                traceStack("Error: could not instanciate environment "+env_name+":", e1);
            }
            // get an instance of the CATPO
            CATPO catpo = (CATPO)CATServerManager.getServer(cenv, "CATJsyPO");
    
            String login = null;
            // The container principal is tried first; when it yields no name, the portal user
            // management lookup below is tried.
            if (request.getUserPrincipal() != null) {
                try {
                    login = request.getUserPrincipal().getName();
                    trace(" - req.getUserPrincipal().getName(): '" + login + "'");
                    
                    
                } catch (Exception e){}
            }
            
            if (login == null) {
                // fall back to the portal user management (PUMA), looked up by reflection
                try {
                    // Every call in this chain is reflective, so the code needs no compile-time
                    // dependency on the portal API: JNDI home, then getPortletService,
                    // getProfile(request), getCurrentUser() and getAttributes(user, ["uid"]). Any
                    // failure, including a missing class, leaves login null.
                    Object home = new InitialContext().lookup("portletservice/com.ibm.portal.um.portletservice.PumaHome");
                    if (home != null) {
                        Method getPortletServiceMethod = home.getClass().getMethod("getPortletService", new Class[] {Class.class});
                        Class umPumaHome_class = Class.forName("com.ibm.portal.um.PumaHome");
                        Object pumaHome = getPortletServiceMethod.invoke(home, new Object[] { umPumaHome_class });
                        Method getProfileMethod = pumaHome.getClass().getMethod("getProfile", new Class[] {ServletRequest.class});
                        Object pumaProfile = getProfileMethod.invoke(pumaHome, new Object[] { request });
                        Method getCurrentUserMethod = pumaProfile.getClass().getMethod("getCurrentUser", new Class[0]);
                        Object currentUser = getCurrentUserMethod.invoke(pumaProfile, new Object[0]);
                        Class umPrincipal_class = Class.forName("com.ibm.portal.um.Principal");
                        Method getAttributesMethod = pumaProfile.getClass().
                                getMethod("getAttributes",
                                          new Class[] { umPrincipal_class, List.class} );
                        List attrListArg = Arrays.asList(new String[] { "uid" });
                        Object attrMap = getAttributesMethod.invoke(pumaProfile, new Object[] { currentUser, attrListArg });
                        login = (String)((Map)attrMap).get("uid");
                        trace(" - user retreived with PUMA: '" + login + "'");
                    }
                } catch (Throwable t) {
                    System.out.println("Warning: could not retreive login name with PUMA.");
                    t.printStackTrace();
                }
            }
            
            CATIUser user = null;
            // No login, or a login unknown to CATPO, falls back to the anonymous user.
            if (login != null) {
                user = catpo.getUserFromLogin(login);
            }
            if (user == null) {
                user = (CATIUser)catpo.getAnonymous();
            }
            
            // create the session
            ses = new CATJSR168Session(user, userLang, env_name, catpo);
            
            // set Context Root
            trace(" - req.getContextPath(): " + request.getContextPath());
            // The environment's CATServletRootURI is consulted only when the request has no
            // context path; a trailing slash is removed, so "/app/" becomes "/app".
            String crURI = request.getContextPath();
            if (null == crURI) {
                crURI = cenv.getValue("CATServletRootURI", null);
                trace("CATServletRootURI from env: " + crURI);
            }
            if (null != crURI) {
                if (crURI.endsWith("/")) {
                    crURI = crURI.substring(0,crURI.length()-1);
                }
                ses.setProperty("HTTP.ContextPath", crURI);
            }

            // set server URL
            {
                String scheme = request.getScheme();
                int port = request.getServerPort();
                String tail = "";
                if ((scheme.equalsIgnoreCase("http") && port!=80) ||
                    (scheme.equalsIgnoreCase("https") && port!=443)) {
                    tail += ":" + port;
                }
                ses.setProperty("HTTP.Server", scheme + "://" + request.getServerName() + tail);
                trace(" - set 'HTTP.Server': " + scheme + "://" + request.getServerName() + tail);
            }

            // set Session Id
            {
                // Stored under both property names, and may be null when the client sent no
                // session id.
                String jsession = request.getRequestedSessionId();
                trace(" - req.getRequestedSessionId(): " + jsession);
                
                ses.setProperty("HTTP.Session", jsession);
                ses.setProperty("HTTP.JSessionId", jsession);
                trace(" - get cookie: " + request.getProperty("cookie"));

                if (isWSRP) {
                    ses.setProperty("CATJDialogProxy.URL", proxyURL);
                }
            }
            
            // invalidateInternal and sync read the portlet session back from this property.
            ses.setProperty("HTTP.SessionObject", request.getPortletSession());
            
            request.getPortletSession().setAttribute("CATJSystem.CATSession",
                                                     ses,
                                                     PortletSession.APPLICATION_SCOPE);
            // In isWSRP mode the session is also placed in the shared table under the portlet
            // session id, the id the rewritten URLs carry as psID.
            if (isWSRP) {
                PortletSession sharedSession = (PortletSession)CATSharedSessionTable.instance(request.getPortletSession().getId());
                sharedSession.setAttribute("CATJSystem.CATSession", ses, PortletSession.APPLICATION_SCOPE);
            }
            
            // Binding before initPortalSession makes this session current and maps the thread
            // while it initialises; callers bind again, which overwrites the same thread entry.
            ses.bindPortletSession(request.getPortletSession());
            // 144: portal kind passed for JSR168 portlets
            CATHTMLPortletHelper.initPortalSession(ses,
                                                   144,
                                                   request.getProperty("user-agent"));
        }
        return ses;
    }

    /**
     * Reads the page composition id through container-specific request methods found by
     * reflection; on any exception it logs and returns null.
     */
    private String getPageID(PortletRequest request) {
        String retValue = null;
        try {
            Object portletWindow = request.getClass().getMethod("getInternalPortletWindow", new Class[0]).invoke(request, new Object[0]);
            Object pid = portletWindow.getClass().getMethod("getCompositionId", new Class[0]).invoke(portletWindow, new Object[0]);
            trace("Portlet page ID: " + pid);
            retValue = pid.toString();
        } catch (Exception e) {
            traceStack("Error: could not retreive portlet pageID:", e);
        }
        return retValue;
    }


    /**
     * Diagnostic dump of a request's attributes, parameters and properties to standard output.
     * Each section has its own try block, so a failure in one still lets the others print.
     */
    private static void dumpReq(PortletRequest request) {
        System.out.println("Attributes:");
        Object objArg = null;
        try {
            Enumeration enumeration = request.getAttributeNames();
            while (enumeration.hasMoreElements()) {
                String nameI = (String)enumeration.nextElement();
                objArg = request.getAttribute(nameI);
                System.out.println(" - attr ["+nameI+"]=["+objArg+"]");
            }
        } catch (Throwable t) {
            System.out.println("Error:");
            t.printStackTrace();
        }
        
        System.out.println("Parameters:");
        try {
            Enumeration enumeration = request.getParameterNames();
            while (enumeration.hasMoreElements()) {
                String nameI = (String)enumeration.nextElement();
                String stringArg = request.getParameter(nameI);
                System.out.println(" - param ["+nameI+"]=["+stringArg+"]");
            }
        } catch (Throwable t) {
            System.out.println("Error:");
            t.printStackTrace();
        }
        
        System.out.println("Properties:");
        try {
            Enumeration enumeration = request.getPropertyNames();
            while (enumeration.hasMoreElements()) {
                String nameI = (String)enumeration.nextElement();
                objArg = request.getProperty(nameI);
                System.out.println(" - ppty ["+nameI+"]=["+objArg+"]");
            }
        } catch (Throwable t) {
            System.out.println("Error:");
            t.printStackTrace();
        }
    }
    
    /**
     * Session class that lets a thread serve several portlet windows. While a thread is bound,
     * request listeners and volatile properties live in that window's portlet session rather than
     * in the base session, so each window keeps its own.
     */
    public static class CATJSR168Session
                    extends CATSession
                    implements HttpSessionBindingListener {
        private static CATTrace _trace = CATTrace.getTrace("CATJSR168Session");
        /**
         * Keyed by Thread; each entry must be removed in unbindPortletSession, otherwise a pooled
         * thread would still see a stale portlet session on its next request.
         */
        private Hashtable _threadToSession;
        private static String REQUEST_LISTENERS_ATTR = "JdgRequestListeners";
        private static String VOLATILE_PROPERTIES_ATTR = "JdgVolatileProperties";
        public CATJSR168Session(CATIUser user,
                                String language,
                                String environment,
                                CATPO po) {
            super(user, language, environment, po);
            _threadToSession = new Hashtable();
            _trace.println("New session for " + user.getName());
        }

        public void valueBound(HttpSessionBindingEvent event) {
        }

        /**
         * Called when this object is removed from the HTTP session; it calls the base
         * invalidateInternal directly, because this class's override would only try to remove the
         * attribute again.
         */
        public void valueUnbound(HttpSessionBindingEvent event) {
            _trace.println("Session unbounded for " + getUser().getName());
            super.invalidateInternal();
        }

        /**
         * When the portlet session is known, removing the attribute triggers valueUnbound, which
         * runs the base cleanup; the direct call covers sessions without a stored portlet session.
         */
        public void invalidateInternal() {
            _trace.println("End of session for " + getUser().getName());
            PortletSession ses = (PortletSession)getProperty("HTTP.SessionObject");
            if (ses != null) {
                ses.removeAttribute("CATJSystem.CATSession",
                                    PortletSession.APPLICATION_SCOPE);
            } else {
                super.invalidateInternal();
            }
        }
        
        /**
         * Calls a public no-argument sync() on the container's session object if it has one; a
         * missing method only prints a stack trace.
         */
        public void sync() {
            PortletSession ses = (PortletSession)getProperty("HTTP.SessionObject");
            if (ses != null) {
                Class ses_class = ses.getClass();
                Method syncMethod;
                try {
                    syncMethod = ses_class.getMethod("sync", null);
                    if (syncMethod != null) {
                        syncMethod.invoke(ses, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Must be called before any per-request method, since those look up the portlet session by
         * the current thread.
         */
        public void bindPortletSession(PortletSession portletsession) {
            CATSession.setCurrentSession(this);
            _threadToSession.put(Thread.currentThread(), portletsession);
        }

        /**
         * Only at the end of a render are request listeners stopped and volatile properties
         * dropped; after an action they stay for the render that follows.
         */
        public void unbindPortletSession(PortletSession portletsession,
                                         boolean isRenderRequest) {
            if (isRenderRequest) {
                Vector listeners = (Vector)portletsession.getAttribute(REQUEST_LISTENERS_ATTR);
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        CATRequestListener listener = (CATRequestListener)listeners.elementAt(i);
                        listener.stop(this);
                    }

                    portletsession.removeAttribute(REQUEST_LISTENERS_ATTR);
                }
                portletsession.removeAttribute(VOLATILE_PROPERTIES_ATTR);
            }
            _threadToSession.remove(Thread.currentThread());
        }

        private PortletSession getCurrentPortletSession() {
            return (PortletSession)_threadToSession.get(Thread.currentThread());
        }

        /**
         * Listeners are kept per portlet session; a listener already present (by equals) is
         * neither added nor started again, and each added one is started once and stopped at the
         * end of the render.
         */
        public void addRequestListener(CATRequestListener listener) {
            PortletSession portletsession = getCurrentPortletSession();
            if (portletsession != null) {
                Vector listeners = (Vector)portletsession.getAttribute(REQUEST_LISTENERS_ATTR);
                if (listeners == null) {
                    listeners = new Vector(1);
                    portletsession.setAttribute(REQUEST_LISTENERS_ATTR, listeners);
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                    listener.start(this);
                }
            } else {
                super.addRequestListener(listener);
            }
        }

        /**
         * While bound, the end of a request is handled by unbindPortletSession, so this call does
         * nothing.
         */
        public void endRequest() {
            if (getCurrentPortletSession() == null) {
                super.endRequest();
            }
        }

        /**
         * Returns null rather than an empty enumeration when nothing is stored for this window.
         */
        public Enumeration getVolatileProperties() {
            PortletSession portletsession = getCurrentPortletSession();
            if (portletsession != null) {
                Hashtable volatileProperties = (Hashtable)portletsession.getAttribute(VOLATILE_PROPERTIES_ATTR);
                if (volatileProperties == null) {
                    return null;
                } else {
                    return volatileProperties.keys();
                }
            } else {
                return super.getVolatileProperties();
            }
        }

        public Object getVolatileProperty(String key) {
            PortletSession portletsession = getCurrentPortletSession();
            if (portletsession != null) {
                Hashtable volatileProperties = (Hashtable)portletsession.getAttribute(VOLATILE_PROPERTIES_ATTR);
                if (volatileProperties == null) {
                    return null;
                } else {
                    return volatileProperties.get(key);
                }
            } else {
                return super.getVolatileProperty(key);
            }
        }

        public Object removeVolatileProperty(String key) {
            PortletSession portletsession = getCurrentPortletSession();
            if (portletsession != null) {
                Hashtable volatileProperties = (Hashtable)portletsession.getAttribute(VOLATILE_PROPERTIES_ATTR);
                if (volatileProperties == null) {
                    return null;
                } else {
                    return volatileProperties.remove(key);
                }
            } else {
                return super.removeVolatileProperty(key);
            }
        }

        /**
         * The table is created on first use; Hashtable.put throws NullPointerException for a null
         * key or value.
         */
        public void setVolatileProperty(String key, Object object) {
            PortletSession portletsession = getCurrentPortletSession();
            if (portletsession != null) {
                Hashtable volatileProperties = (Hashtable)portletsession.getAttribute(VOLATILE_PROPERTIES_ATTR);
                if (volatileProperties == null) {
                    volatileProperties = new Hashtable();
                    portletsession.setAttribute(VOLATILE_PROPERTIES_ATTR, volatileProperties);
                }
                volatileProperties.put(key, object);
            } else {
                super.setVolatileProperty(key, object);
            }
        }
    }
}
