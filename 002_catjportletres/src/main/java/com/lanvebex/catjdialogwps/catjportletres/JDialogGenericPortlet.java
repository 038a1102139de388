/*
 * Runs a dialog-based command as a legacy portlet. login calls initJDialogCommand, which builds a
 * root document manager for the portlet session and activates the configured start command. It
 * stores the root's name under "JdgID" in the portlet session. doView, doTitle, actionPerformed
 * and endPage read that id and the CATSession kept in the HTTP session, and hand both to
 * CATHTMLPortletHelper; when either is missing they trace an error and return, so login must have
 * succeeded first. WPActionBroker mirrors the dialog framework's action providers as portal
 * property-broker actions, and WPPageHookup turns notifications into portlet messages that
 * messageReceived feeds back in.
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
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.jetspeed.portlet.AccessDeniedException;
import org.apache.jetspeed.portlet.DefaultPortletMessage;
import org.apache.jetspeed.portlet.PortletAdapter;
import org.apache.jetspeed.portlet.PortletConfig;
import org.apache.jetspeed.portlet.PortletContext;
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

public class JDialogGenericPortlet extends PortletAdapter implements ActionListener, MessageListener,
        PortletSessionListener, PortletPageListener, PortletTitleListener {
    /**
     * A single static monitor is shared by every instance of the portlet, and all tracing in the
     * class, including that of the nested helpers, goes through it.
     */
    private static CATIMonitor _trace = CATMonitorManager.get("JDialogPortlet");

    private void trace(String msg) {
        _trace.traceText(msg);
    }

    /**
     * Exceptions go to the monitor with their details, while other Throwables such as Errors only
     * log the message text there; in every case the message and the full stack are also written to
     * standard error.
     */
    private void traceStack(String msg, Throwable t) {
        if (t instanceof Exception)
            _trace.traceException(msg, (Exception)t);
        else
            _trace.traceText(msg);

        System.err.println("JDialogJSR168Portlet Error: " + msg);
        t.printStackTrace(System.err);
    }

    private static class ActionDesc {
        public String _namespace;
        public String _type;
        public String _namespaceAndType;
        public String _dialogPath;
        public String _providerId;
        public String _pathAndId;
        public String _icon;
    }

    /**
     * Names of portlet settings: StartCommand is the command passed to activation and Document the
     * document name, and both are read again on each callback for tracing.
     */
    private static String JDIALOGCMD_SETTINGNAME = "StartCommand";
    private static String JDIALOGDOC_SETTINGNAME = "Document";

    /**
     * Action string put on the form URI built in doView; actionPerformed compares against it to
     * tell the dialog's own form posts from property-broker actions.
     */
    private static String FORM_ACTIONNAME = "JdgAction";

    /**
     * Portlet-session key for the root document manager's name. Its presence marks a portlet whose
     * dialog was set up, and its value is the id given to every CATHTMLPortletHelper call.
     */
    private static String ROOTIDPARAMNAME = "JdgID";

    /**
     * Switches for installing the action broker and page hookup in initJDialogCommand; both are
     * set to true here, so both objects are created on set-up.
     */
    private static boolean USEWPC2A = true;
    private static boolean USEWPIPM = true;

    /**
     * Namespace given to any type string that has no '#' separator when a portal Property is
     * built.
     */
    public static final String DSNAMESPACE = "http://www.3ds.com/types";


    public void init(PortletConfig config) throws UnavailableException {
        super.init(config);

        trace("JDialogPortlet.init()");
    }

    public void initConcrete(PortletSettings settings) throws UnavailableException {
        super.initConcrete(settings);

        trace("JDialogPortlet.initConcrete() - StartCommand=[" + settings.getAttribute(JDIALOGCMD_SETTINGNAME) +"]");
    }

    /**
     * Within this class, login is the only caller of initJDialogCommand, so a portlet session that
     * skipped login has no root id and its render and action callbacks do nothing.
     */
    public void login(PortletRequest request) throws PortletException {
        super.login(request);

        trace("JDialogPortlet.login() - StartCommand=[" + request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME) +"]");

        initJDialogCommand(request);
	}

   public void logout(PortletSession session) throws PortletException {
        trace("JDialogPortlet.logout()");

        destroyJDialogCommand(session);

        super.logout(session);
    }

    public void destroyConcrete(PortletSettings settings) {
        trace("JDialogPortlet.destroyConcrete() - StartCommand=[" + settings.getAttribute(JDIALOGCMD_SETTINGNAME) +"]");

        super.destroyConcrete(settings);
    }

    public void destroy(PortletConfig config) {
        trace("JDialogPortlet.destroy()");

        super.destroy(config);
    }

    /**
     * Only traces; all end-of-page work is done in endPage.
     */
    public void beginPage(PortletRequest request, PortletResponse response) throws PortletException, IOException {
        trace("JDialogPortlet.beginPage() - StartCommand=[" + request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME) +"]");
    }

    /**
     * Tells the helper that rendering of this portlet's root has finished for the page. Unlike
     * doTitle and doView, it does not make the session current before the call.
     */
    public void endPage(PortletRequest request, PortletResponse response) throws PortletException, IOException {
        trace("JDialogPortlet.endPage() - StartCommand=[" + request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME) +"]");

        String cmdname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);

        String rootid = (String)request.getPortletSession().getAttribute(ROOTIDPARAMNAME);

        trace("Portlet [" + rootid + "] (" + cmdname + "): doTitle()");

        if (rootid == null) {
            trace("ERROR: portlet ID not found!");
            return;
        }

        CATSession session = getCATSession(request);
        if (session == null) {
            trace("ERROR: CATSession not found!");
            return;
        }

        CATHTMLPortletHelper.endOfRendering(session, rootid);
    }

    /**
     * Sets up the dialog once per portlet session: get the CAT session, build the root, record its
     * id, attach the action broker and page hookup, then activate the start command. A second call
     * with the root id already stored returns at once.
     */
    public void initJDialogCommand(PortletRequest request) {

        String cmdname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
        String docname = request.getPortletSettings().getAttribute(JDIALOGDOC_SETTINGNAME);

        trace("Portlet [" + cmdname + "/" + docname + "]: initJDialogCommand()");

        String rootid = (String)request.getPortletSession().getAttribute(ROOTIDPARAMNAME);
        // A stored root id means this portlet session is already set up. The id is written before
        // activation and removed again when the set-up fails.
        if (rootid != null) {
            return;
        }

        try {
            // Get or create the session-based CAT component tree,
            // associated with the CATSession
            CATSession session = getCATSession(request);
            CATSession.setCurrentSession(session);

            // Construct the portlet Dialog-based command
            CATDocumentManager root = CATHTMLPortletHelper.newPortlet(session);
            // The page id comes from the reflective lookup in getPageID and is null when that
            // lookup fails.
            root._internalSetPageID(getPageID(request));

            // Put root id in session
            request.getPortletSession().setAttribute(ROOTIDPARAMNAME, root.getName());

            // Add portletRequest to ActionBroker
            if (USEWPC2A)
            {
                // The broker gets the current request before _internalDoActivate, because
                // addActionProvider reads the portlet settings from the stored request. Keeping it
                // under "ActionBroker" lets later callbacks refresh that request.
                WPActionBroker actionBroker = new WPActionBroker(this);
                root._internalSetActionBroker(actionBroker);
                request.getPortletSession().setAttribute("ActionBroker", actionBroker);
                actionBroker.setPortletRequest(request);
            }

            if (USEWPIPM)
            {
                // Kept under "HookupWrapper" so messageReceived can route incoming portlet
                // messages back into this root.
                WPPageHookup pageHookup = new WPPageHookup(this);
                root._internalSetPageHookup(pageHookup);
                request.getPortletSession().setAttribute("HookupWrapper", pageHookup);
            }

            // Activate the dialog with the requested command
            // (with initial notifications)
            root._internalDoActivate(true, cmdname, docname);

            trace(" --> Initialize new portlet: " + root.getName() + " with command " + cmdname);
        }
        catch(Throwable t)
        {
            // Any Throwable during set-up is traced and swallowed; dropping the id lets the next
            // login try again instead of leaving a half-built portlet marked as ready.
            traceStack("Portlet ["+cmdname+"]: exception in initJDialogCommand()", t);
            request.getPortletSession().removeAttribute(ROOTIDPARAMNAME);
        }
    }


    public void destroyJDialogCommand(PortletSession session)
    {
    }




    /**
     * Dispatches an action in one of two ways: the form action string is translated into a dialog
     * message for this root, and any other action string is taken as an encoded property-broker
     * action and handed to the broker.
     */
    public void actionPerformed(ActionEvent event) throws PortletException {
        String cmdname = event.getRequest().getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
        String rootid = ((String)event.getRequest().getPortletSession().getAttribute(ROOTIDPARAMNAME));

        trace("Portlet [" + rootid + "] (" + cmdname + "): actionPerformed("+ event.getRequest().getParameterMap() +")");

        if (rootid == null) {
            trace("ERROR: portlet ID not found!");
            return;
        }

        trace(" -> action string :" + event.getActionString());

        try
        {
            // Get ActionBroker
            WPActionBroker actionBroker = (WPActionBroker)event.getRequest().getPortletSession().getAttribute("ActionBroker");
            if (actionBroker != null)
                actionBroker.setPortletRequest(event.getRequest());

            if ( ( event.getActionString() != null ) &&
                 ( event.getActionString().equals(FORM_ACTIONNAME) ) )
            {
                // Get session and framework
                CATSession session = getCATSession(event.getRequest());
                if (session == null) {
                    trace("ERROR: CATSession not found!");
                    return;
                }
                CATSession.setCurrentSession(session);

                // gather parameters
                Map params = event.getRequest().getParameterMap();
                // The request parameters are copied into a Hashtable, the type translateMessage
                // takes; a null map leaves the table empty.
                final Hashtable parameters = new Hashtable();
                if (params != null)
                    parameters.putAll(params);

                // Handle CATJFramework action message
                CATTransactionManager transactionManager = CATTransactionManager.getInstance();
                // With a transaction manager, translateMessage runs inside runTransactional(false,
                // ...), and the session, root id and parameters travel in an Object array unpacked
                // by position; without one it is called directly. Both paths pass false as the
                // last argument.
                if (transactionManager != null)
                {
                    transactionManager.runTransactional(false,
                        new ICATTransactional() {
                        public void runTransactional(Object o) throws Exception {
                            Object[] datas  = (Object[]) o;
                            CATHTMLPortletHelper.translateMessage((CATSession)datas[0], (String)datas[1], (Hashtable)datas[2], false);
                        }
                    },
                    new Object[] { session, rootid, parameters });
                }
                else
                    CATHTMLPortletHelper.translateMessage(session, rootid, parameters, false);

                trace("Portlet [" + rootid + "] (" + cmdname + "): end of actionPerformed()");
            }
            else
            {
                // Non-form action strings are expected to be names built by encodeActionName.
                actionBroker.processIncomingAction(event);
            }
        }
        catch (Throwable t) {
            // Failures are traced and not rethrown, so the portal carries on as if the action had
            // succeeded.
            traceStack("Portlet ["+cmdname+"]: exception in actionPerformed()", t);
        }
    }

    /**
     * Renders the dialog's HTML for this root, with a form URI that posts back to
     * actionPerformed's form branch.
     */
    public void doView(PortletRequest request, PortletResponse response) throws PortletException, IOException {
        String cmdname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
        String rootid = (String)request.getPortletSession().getAttribute(ROOTIDPARAMNAME);

        trace("Portlet [" + rootid + "] (" + cmdname + "): doView()");

        if (rootid == null) {
            trace("ERROR: portlet ID not found!");
            return;
        }

        try
        {
            // The content type is set before the writer is obtained from the response.
            response.setContentType("text/html");

            WPActionBroker actionBroker = (WPActionBroker)request.getPortletSession().getAttribute("ActionBroker");
            if (actionBroker != null)
                actionBroker.setPortletRequest(request);

            // Get session and framework
            CATSession session = getCATSession(request);
            if (session == null) {
                trace("ERROR: CATSession not found!");
                return;
            }
            CATSession.setCurrentSession(session);

            // create form action
            PortletURI uri = response.createURI();
            uri.addAction(FORM_ACTIONNAME);

            // Get portlet size settings
            String strWidth = request.getPortletSettings().getAttribute("MinWidth");
            String strHeight = request.getPortletSettings().getAttribute("MinHeight");

            int minWidth = (strWidth==null ? 0 : Integer.parseInt(strWidth));
            int minHeight = (strHeight==null ? 0 : Integer.parseInt(strHeight));

            CATHTMLPortletHelper.render(session, rootid, response.getWriter(), uri.toString(), minWidth, minHeight);

            trace("Portlet [" + rootid + "] (" + cmdname + "): end of doView()");
        }
        catch(Throwable t)
        {
            traceStack("Portlet ["+cmdname+"]: exception in doView()", t);
        }
    }

    /**
     * Writes the portlet title for this root through the helper, after the same root id and
     * session checks as doView.
     */
    public void doTitle(PortletRequest request, PortletResponse response) throws PortletException, IOException {
        String cmdname = request.getPortletSettings().getAttribute(JDIALOGCMD_SETTINGNAME);
        String rootid = (String)request.getPortletSession().getAttribute(ROOTIDPARAMNAME);

        trace("Portlet [" + rootid + "] (" + cmdname + "): doTitle()");

        if (rootid == null) {
            trace("ERROR: portlet ID not found!");
            return;
        }

        CATSession session = getCATSession(request);
        if (session == null) {
            trace("ERROR: CATSession not found!");
            return;
        }
        CATSession.setCurrentSession(session);

        CATHTMLPortletHelper.renderTitle(session, rootid, response.getWriter());
    }


    /**
     * The CAT session lives in the HTTP session under "CATJSystem.CATSession", so every portlet on
     * one HTTP session shares it and only the first call creates it. Returns null when no HTTP
     * session is found or the environment cannot be built.
     */
    private CATSession getCATSession(PortletRequest request) {
        HttpSession httpsession = getHttpSession(request);
        if (httpsession == null) {
            trace("ERROR: Could not retreive HttpSession from PortletSession");
            return null;
        }

        CATSession sess = (CATSession)httpsession.getAttribute("CATJSystem.CATSession");

        if (sess == null) {
            trace("New Session...");

            // Get sever name from portlet definition
            String serverName = getPortletConfig().getInitParameter("Environment");

            // Compute user language
            String lang = request.getLocale().getLanguage();

            // Instanciate server agent
            CATEnvironment envi = null;
            // An environment failure is traced and yields null, leaving nothing in the HTTP
            // session, so the next call tries again.
            try { envi = new CATEnvironment(serverName); }
            catch(Exception e) { traceStack("Error: could not instanciate environment "+serverName+":", e); return null; }
            CATPO po = (CATPO) (CATServerManager.getServer(envi,"CATJsyPO"));

            // Try to retreive the current user Id
            String userId = null;
            // The user id is taken from the first source that yields one: the portal user's id,
            // then the principal's name, then the remote user; exceptions from the first two are
            // ignored.
            if (request.getUser() != null) {
                try { userId = request.getUser().getUserID();
                    trace(" - req.getUser().getUserID(): '"+userId+"'");
                } catch (Exception e) { }
            }
            if ((userId == null) && (request.getUserPrincipal() != null)) {
                try { userId = request.getUserPrincipal().getName();
                    trace(" - req.getUserPrincipal().getName(): '"+userId+"'");
                } catch (Exception e) { }
            }
            if (userId == null) {
                userId = request.getRemoteUser();
                trace(" - req.getRemoteUser(): '"+userId+"'");
            }
            CATIUser user = null;
            if (userId != null) user = po.getUserFromLogin(userId);
            // A login the directory does not know, or no login at all, maps to the anonymous user.
            if (user == null)
                user = (CATIUser)po.getAnonymous();

            // Construct new session
            sess = new CATJ2EESession(httpsession.getId(),
                                      user,
                                      lang,
                                      serverName,
                                      po);

            trace(" - req.getContextPath(): " + request.getContextPath());

            // A trailing slash is cut from the configured root URI, so "/cat/" is stored as
            // "/cat"; without the setting, no context path is set.
            String contextPath = envi.getValue("CATServletRootURI", null);
            trace("CATServletRootURI from env: "+ contextPath);
            if (contextPath != null) {
                if (contextPath.endsWith("/")) contextPath = contextPath.substring(0, contextPath.length()-1);
                sess.setProperty("HTTP.ContextPath", contextPath);
            }

            String scheme = request.getScheme();
            int port = request.getServerPort();
            String strPort = "";
            if ( (scheme.equalsIgnoreCase("http") && (port != 80)) ||
                 (scheme.equalsIgnoreCase("https") && (port != 443)) )
                strPort = ":" + port;
            sess.setProperty("HTTP.Server", scheme + "://" + request.getServerName() + strPort);

            String sessionId = httpsession.getId();
            // Both properties carry the same HTTP session id.
            sess.setProperty("HTTP.Session", sessionId);
            sess.setProperty("HTTP.JSessionId", sessionId);
            trace(" - httpsession id set");

            trace(" - get cookie: " + (request.getHeader("cookie") != null ? "present" : "null"));

            sess.setProperty("HTTP.SessionObject", httpsession);

            // Register session
            httpsession.setAttribute("CATJSystem.CATSession", sess);
            
            // Set current session
            CATSession.setCurrentSession(sess);

            // Further initialize CATJFramework in the session context
            CATHTMLPortletHelper.initPortalSession(sess, 80, request.getClient().getUserAgent());
        }

        return sess;
    }


    //=========================================================================
    // WPActionBroker
    //=========================================================================
    public static class WPActionBroker extends CATActionBrokerImpl
    {
        public WPActionBroker(JDialogGenericPortlet i_portlet)
        {
            super();

            portlet = i_portlet;
        }

        //====================================================================
        // CATIActionBroker implementation

        public String[] getSupportedTypes()
        {
            // Declares that we are generic
            return null;
        }

        //====================================================================
        // Other methods

        public void setPortletRequest(PortletRequest i_portletRequest)
        {
            _portletRequest = i_portletRequest;
        }


        /**
         * After the base class records the provider, one portal Action is built per (type, action
         * id) pair, each with a single Property parameter, and all are registered in one call. A
         * failure for one pair is traced and only skips that pair; a missing broker service or
         * null type list stops after the base registration.
         */
        public void addActionProvider(CATDialog i_dialog,
                                      CATIActionProvider i_actionProvider)
        {
            super.addActionProvider(i_dialog, i_actionProvider);

            PropertyBrokerService pbs = portlet.getPropertyBrokerService();
            if (pbs == null)
            {
                portlet.trace("WPActionBroker.addActionProvider(" + i_dialog.getPath() + ", " + i_actionProvider +
                        ") error: could not get WP property broker.");

                return;
            }

            String[] supportedTypes = i_actionProvider.getSupportedTypes();
            if (supportedTypes == null)
            {
                portlet.trace("WPActionBroker.addActionProvider(" + i_dialog.getPath() + ", " + i_actionProvider +
                        ") warning: provider doesn't support any type.");

                return;
            }

            Property property = null;
            Action action = null;
            Parameter[] params = null;

            Vector actionsToAdd = new Vector();
            for (int i=0; i<supportedTypes.length; i++)
            {
                String[] actionIDs = i_actionProvider.getActionIDs(supportedTypes[i]);
                for (int j=0; j<actionIDs.length; j++)
                {
                    CATActionDesc actionDesc = i_actionProvider.getActionInfo( supportedTypes[i], actionIDs[j] );

                    try
                    {
                        action = PropertyFactory.createAction( _portletRequest.getPortletSettings() );

                        action.setName(encodeActionName(supportedTypes[i], i_dialog.getPath(),
                                actionIDs[j], actionDesc.getIcon()));
                        action.setTitle(actionDesc.getName());
                        action.setType(21);


                        // Create Property for the action
                        // ------------------------------

                        property = null;
                        String ns = null;
                        String type = null;

                        // Parse namespace#type from type
                        int nsindex = supportedTypes[i].indexOf('#');
                        if (nsindex >= 0)
                        {
                            ns = supportedTypes[i].substring(0, nsindex);
                            type = supportedTypes[i].substring(nsindex+1);
                        }
                        else
                        {
                            ns = DSNAMESPACE;
                            type = supportedTypes[i];
                        }

                        property = PropertyFactory.createProperty(_portletRequest.getPortletSettings());
                        property.setDirection(41);
                        property.setName(type);
                        property.setType(type);
                        property.setNamespace(ns);

                        params = new Parameter[1];
                        params[0] = PropertyFactory.createParameter(property, action);
                        // The parameter is bound to a request parameter; processIncomingAction
                        // later reads the request parameter named by the type part.
                        params[0].setBoundTo("request-parameter");
                        action.setParameters(params);

                        actionsToAdd.addElement(action);
                    }
                    catch(Exception e)
                    {
                        portlet.traceStack("WPActionBroker.addActionProvider(" + i_dialog.getPath() +
                                ", " + i_actionProvider +
                                ") warning: could not create action / property for type '" + supportedTypes[i] +
                                "' and action '" + actionIDs[j] + "'.", e);
                    }
                }
            }

            // When no pair produced an action, nothing is registered with the broker.
            if (actionsToAdd.size() == 0)
            {
                portlet.trace("WPActionBroker.addActionProvider(" + i_dialog.getPath() + ", " + i_actionProvider +
                        ") warning: no action to register!");

                return;
            }

            Action[] actions = new Action[actionsToAdd.size()];
            actionsToAdd.copyInto(actions);

            try
            {
                pbs.registerActions(_portletRequest,
                                    _portletRequest.getPortletSettings(),
                                    actions);
            }
            catch(PropertyBrokerServiceException e)
            {
                portlet.traceStack("WPActionBroker.addActionProvider(" + i_dialog.getPath() + ", " + i_actionProvider +
                        ") error: actions registration failed:", e);
            }
        }


        /**
         * The base class drops the provider; the broker call then names only the request and the
         * portlet settings, not the actions of this provider.
         */
        public void removeActionProvider(CATDialog i_dialog,
                                         CATIActionProvider i_actionProvider)
        {
            super.removeActionProvider(i_dialog, i_actionProvider);

            PropertyBrokerService pbs = portlet.getPropertyBrokerService();
            if (pbs == null)
            {
                portlet.trace("WPActionBroker.removeActionProvider(" + i_dialog.getPath() + ", " + i_actionProvider +
                        ") error: could not get WP property broker.");

                return;
            }

            try
            {
                pbs.unregisterActions(_portletRequest,
                                      _portletRequest.getPortletSettings());
            }
            catch(PropertyBrokerServiceException e)
            {
                portlet.traceStack("WPActionBroker.removeActionProvider(" + i_dialog.getPath() + ", " + i_actionProvider +
                        ") error: actions unregistration failed:", e);
            }
        }


        /**
         * The ids returned are the encoded portal action names, not the providers' own ids; null
         * when the Property cannot be built or the broker lookup fails.
         */
        public String[] getActionIDs(String i_type)
        {
            Action[] wpActions = getAllWPActions(i_type);
            if (wpActions == null)
                return null;

            String[] actionIDs = new String[wpActions.length];
            for (int i=0; i<wpActions.length; i++)
               actionIDs[i] = wpActions[i].getName(); // We use name as unique action id

            return actionIDs;
        }


        /**
         * The title comes from the portal action and the icon from the encoded name; a name that
         * cannot be decoded gets the request-locale title and a fixed default icon.
         */
        public CATActionDesc getActionInfo(String i_type,
                                           String i_actionId)
        {
            Action wpAction = getWPAction(i_type, i_actionId);
            if (wpAction == null)
            {
                portlet.trace("WPActionBroker.getAction(" + i_actionId +
                        ") error: could not retreive WP action from ID.");

                return null;
            }

            ActionDesc encodedAction = decodeActionName(i_actionId);
            if (encodedAction == null)
                return new CATActionDesc(wpAction.getTitle(_portletRequest.getLocale()),
                                         "icons/I_CMD_JDGC2A.gif");

            return new CATActionDesc(wpAction.getTitle(),
                                     encodedAction._icon);
        }


        //====================================================================
        // Specific methods

        private Action getWPAction(String i_type, String i_actionId)
        {
            // Try to retreive the WP action from actionID
            Action wpAction = null;

            Action[] actions = getAllWPActions(i_type);
            if (actions == null)
                return null;

            int i = 0;
            while (wpAction == null && i < actions.length)
            {
                if (actions[i].getName().equals(i_actionId))
                    wpAction = actions[i];
                i++;
            }

            if (wpAction == null)
            {
                portlet.trace("WPActionBroker.getWPAction(" + i_type + ", " + i_actionId +
                        ") error: could not retreive WP Action.");

                return null;
            }

            return wpAction;
        }


        /**
         * Builds a Property with the same namespace, name, type and direction as addActionProvider
         * uses, then asks the broker for the actions tied to it; the result is null on any
         * failure.
         */
        private Action[] getAllWPActions(String i_type)
        {
            // Create the dummy property
            PortletSettings settings = _portletRequest.getPortletSettings();
            Property property = null;
            String ns = null;
            String type = null;

            // Parse namespace#type from type
            int nsindex = i_type.indexOf('#');
            if (nsindex >= 0)
            {
                ns = i_type.substring(0, nsindex);
                type = i_type.substring(nsindex+1);
            }
            else
            {
                ns = DSNAMESPACE;
                type = i_type;
            }

            try
            {
                property = PropertyFactory.createProperty(settings);
                property.setDirection(41);
                property.setName(type);
                property.setType(type);
                property.setNamespace(ns);
            }
            catch(InvalidPropertyException e)
            {
                portlet.traceStack("Could not create property with type '" + i_type + "'.", e);

                return null;
            }

            // Get the corresponding action(s)
            PropertyBrokerService pbs = portlet.getPropertyBrokerService();

            return portlet.getActionsAssociatedToProperty( pbs, _portletRequest, property );
        }


        /**
         * Decodes the incoming action name, reads the payload from the request parameter named by
         * the type part, and hands it to the base class's fireAction. Calling super skips this
         * class's fireAction override, so the action is dispatched inside the framework instead of
         * being published again.
         */
        public boolean processIncomingAction(ActionEvent i_event)
        {
            portlet.trace("WPActionBroker.processIncomingAction(" + i_event + ")");

            portlet.trace(" -> action string :" + i_event.getActionString());

            ActionDesc encodedAction = decodeActionName(i_event.getActionString());
            String data = i_event.getRequest().getParameter(encodedAction._type);

            portlet.trace(" -> data :" + data);

            return super.fireAction(encodedAction._namespaceAndType, encodedAction._pathAndId, data);
        }


        /**
         * Publishes a value to the portal broker for one named action. The Property built here has
         * no name set, and the action is looked up with the full type string; false is returned
         * when the Property, the action or the broker call fails.
         */
        public boolean fireAction(String i_type,
                                  String i_actionId,
                                  Object i_data)
        {
            portlet.trace("WPActionBroker.fireAction(" + i_type + ", " + i_actionId + ", " + i_data + ")");

            PropertyValue propertyValue = null;
            Action action = null;

            // Create PropertyValue from notification info (type, data)
            // --------------------------------------------------------

            // Create Property corresponding to the broadcast type
            Property property = null;
            String ns = null;
            String type = null;

            // Parse namespace#type from type
            int nsindex = i_type.indexOf('#');
            if (nsindex >= 0)
            {
                ns = i_type.substring(0, nsindex);
                type = i_type.substring(nsindex+1);
            }
            else
            {
                ns = DSNAMESPACE;
                type = i_type;
            }

            try
            {
                property = PropertyFactory.createProperty(_portletRequest.getPortletSettings());
                property.setDirection(42);
                property.setType(type);
                property.setNamespace(ns);

                propertyValue = PropertyFactory.createPropertyValue(property, i_data);
            }
            catch(InvalidPropertyException e)
            {
                portlet.traceStack("error: could not retreive Property from type value (" + i_type + ").", e);

                return false;
            }


            // Get the associated action object
            // --------------------------------

            Action wpAction = getWPAction(i_type, i_actionId);
            if (wpAction == null)
            {
                portlet.trace("error: could not retreive Action from action id (" + i_actionId + ").");

                return false;
            }

            // Send the property to the property broker
            // ----------------------------------------

            PropertyBrokerService pbs = portlet.getPropertyBrokerService();

            // Returns true only when the broker call completes without throwing.
            return portlet.changedProperties(
                pbs,
                _portletRequest,
                portlet.getPortletConfig(),
                propertyValue,
                new Action[] { wpAction } );
        }


        //====================================================================
        // Data

        private PortletRequest _portletRequest;

        /**
         * Used for tracing and to reach the broker service and portlet config.
         */
        private final JDialogGenericPortlet portlet;
    }



    //=========================================================================
    // WPPageHookup
    //=========================================================================
    public static class WPPageHookup extends CATCallbackSource
    {
        public WPPageHookup(JDialogGenericPortlet i_portlet)
        {
            super();

            portlet = i_portlet;
        }

        public void sendNotification(CATNotification i_notification)
        {
            try
            {
                portlet.getPortletConfig().getContext().send(null, new DSPortletMessage(i_notification));
            }
            catch (AccessDeniedException e)
            {
                portlet.traceStack("Error in HookupWrapper.sendNotification while sending message.", e);
            }
        }

        /**
         * Entry point for dispatching through the base class, since sendNotification is overridden
         * to go out through the portal.
         */
        public void _internalSendNotification(CATNotification i_notification) {
            super.sendNotification(i_notification);
        }

        //====================================================================
        // Data

        private final JDialogGenericPortlet portlet;
    }


    //=========================================================================
    // Utilities
    //=========================================================================
    private static HttpSession getHttpSession(PortletRequest i_portletRequest) {
        // The HTTP session is reached through the container's internal session behind the portlet
        // session.
        return PortletUtils.getInternalSession(i_portletRequest.getPortletSession()).getHttpSession();
    }

    //=========================================================================
    // WP Stuffs
    //=========================================================================
    private PropertyBrokerService getPropertyBrokerService() {
        // Any Throwable, including a missing class, is traced and turned into null; every caller
        // in this class checks for null or passes it on.
        try {
            PortletContext context = getPortletConfig().getContext();

            // A missing class surfaces as NoClassDefFoundError; it is caught below, so the method
            // returns null.
            return (PropertyBrokerService) context.getService(PropertyBrokerService.class);
        } catch(Throwable e) {
            trace( "Exception getting property broker service.\n" + e );
            return null;
        }
    }


    private String getPageID(PortletRequest i_portletRequest)
    {
        // The portal model classes are reached by reflection, so the class has no compile-time
        // link to them. The chain ends at the selected page's object id, returned as a string; any
        // failure, including absent classes or a null step that makes invoke throw, is traced and
        // gives null.
        try
        {
            // ModelUtil.from(request); ModelUtil.getNavigationSelectionModel(); NavigationSelectionModel.getSelectedNode(); NavigationNode.getContentNode()); ContentNode.getObjectID()
            Class modelUtilClass = Class.forName("com.ibm.wps.model.ModelUtil");

            Object modelUtil =
                    modelUtilClass.getMethod( "from", PortletRequest.class ).invoke(null, new Object[] {i_portletRequest} );

            Object selectionModel =
                    modelUtilClass.getMethod( "getNavigationSelectionModel" ).invoke(modelUtil, new Object[] {} );

            Object selectedNavigationNode =
                    Class.forName("com.ibm.portal.navigation.NavigationSelectionModel").getMethod( "getSelectedNode" ).invoke(selectionModel, null );

            Object contentNode =
                    Class.forName("com.ibm.portal.navigation.NavigationNode").getMethod( "getContentNode" ).invoke(selectedNavigationNode, null );

            Object pageObjectID =
                    Class.forName("com.ibm.portal.content.ContentNode").getMethod( "getObjectID" ).invoke(contentNode, null );

            trace("Portlet page ID: " + pageObjectID);

            return pageObjectID.toString();
        }
        catch(Exception e)
        {
            traceStack("Error: could not retreive portlet pageID:", e);
            return null;
        }
    }


    private Action[] getActionsAssociatedToProperty(PropertyBrokerService pbs, PortletRequest portletRequest, Property property){
        Action[] actions = null;
        try {
            // The service is cast to the extended interface for getActions; a failed cast, a null
            // service or a broker error is traced and gives null.
            actions = ((PropertyBrokerServiceExtended)pbs).getActions(portletRequest, property);
        } catch(Exception e) {
            traceStack("Error: could not retreive actions:", e);
        }
        return actions;
    }


    private boolean changedProperties(PropertyBrokerService pbs, PortletRequest portletRequest, PortletConfig portletConfig, PropertyValue propertyValue, Action[] actions){
        try {
            ((PropertyBrokerServiceExtended)pbs).changedProperties(portletRequest, portletConfig, propertyValue, actions);
            return true;
        } catch(Exception e) {
            traceStack("Error: could not invoke changedProperties() on property broker:", e);
            return false;
        }
    }


    /**
     * Builds the name that carries a provider action through the portal broker. decodeActionName
     * splits at the first '@' and first '.', so an '@' inside the type or a '.' inside the dialog
     * path moves the split points.
     */
    private static String encodeActionName(String namespaceAndType, String command, String actionId, String icon)
    {
        // Encoded as namespaceAndType@command.actionId[@icon]
        if (icon == null)
            return namespaceAndType + "@" + command + "." + actionId;
        else
            return namespaceAndType + "@" + command + "." + actionId + "@" + icon;
    }

    /**
     * Returns null when the name has no '@' or the part after it has no '.'. A second '@' is taken
     * as an icon only when it is not the first character of the remainder. Unlike the other
     * parsers, no default namespace is filled in: without '#', _namespace stays null and _type is
     * the whole type string.
     */
    private static ActionDesc decodeActionName(String actionName)
    {
        ActionDesc encodedAction = new ActionDesc();
        int atindex = actionName.indexOf('@');
        if (atindex < 0)
            return null;
        encodedAction._namespaceAndType = actionName.substring(0, atindex);
        String pathAndId = actionName.substring(atindex+1);

        // Look for optional icon
        int atindex_icon = pathAndId.indexOf('@');
        if (atindex_icon > 0)
        {
            encodedAction._pathAndId = pathAndId.substring(0, atindex_icon);
            encodedAction._icon = pathAndId.substring(atindex_icon+1);
        }
        else
            encodedAction._pathAndId = pathAndId;


        int dotindex = encodedAction._pathAndId.indexOf('.');
        if (dotindex < 0)
            return null;
        encodedAction._dialogPath = encodedAction._pathAndId.substring(0, dotindex);
        encodedAction._providerId = encodedAction._pathAndId.substring(dotindex+1);

        int nsindex = encodedAction._namespaceAndType.indexOf('#');
        if (nsindex >= 0)
        {
            encodedAction._namespace = encodedAction._namespaceAndType.substring(0, nsindex);
            encodedAction._type = encodedAction._namespaceAndType.substring(nsindex+1);
        }
        else
        {
            encodedAction._type = encodedAction._namespaceAndType;
        }

        return encodedAction;
    }




    //=========================================================================
    // Portlet Messages listening
    //=========================================================================
    public void messageReceived(MessageEvent event) throws PortletException  {
        trace("JDialogPortlet messageReceived called");

        PortletMessage message = event.getMessage();

        WPPageHookup pageHookup = (WPPageHookup)event.getRequest().getPortletSession().getAttribute("HookupWrapper");
        if (pageHookup == null)
            return;

        if(message instanceof DSPortletMessage)
            pageHookup._internalSendNotification( ((DSPortletMessage)message).getNotification() );
        else if (message instanceof DefaultPortletMessage)
        {
            CATOuterNotification outerNotification =
                new CATOuterNotification( ((DefaultPortletMessage)message).getMessage() );
            pageHookup._internalSendNotification(outerNotification);
        }
    }

}
