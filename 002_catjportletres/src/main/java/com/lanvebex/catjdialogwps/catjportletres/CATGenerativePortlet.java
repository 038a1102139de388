/*
 * Renders a portlet view that embeds an iframe whose URL is built from portlet settings, a
 * per-session portlet ID, a timestamp path segment and the object ID of the current portal page.
 * doView reads the settings, writes an error paragraph through PRTHTML and stops when a required
 * one is missing, otherwise prints the iframe. Portlet IDs come from static state shared by every
 * instance: a counter plus a list of freed names. The page ID is fetched by reflection through
 * portal model classes loaded by name, and falls back to an empty string. The lifecycle callbacks
 * only refresh the log handle and trace their own name.
 */
package com.lanvebex.catjdialogwps.catjportletres;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import org.apache.jetspeed.portlet.PortletAdapter;
import org.apache.jetspeed.portlet.PortletConfig;
import org.apache.jetspeed.portlet.PortletData;
import org.apache.jetspeed.portlet.PortletException;
import org.apache.jetspeed.portlet.PortletLog;
import org.apache.jetspeed.portlet.PortletPageListener;
import org.apache.jetspeed.portlet.PortletRequest;
import org.apache.jetspeed.portlet.PortletResponse;
import org.apache.jetspeed.portlet.PortletSession;
import org.apache.jetspeed.portlet.PortletSettings;
import org.apache.jetspeed.portlet.PortletWindow;
import org.apache.jetspeed.portlet.UnavailableException;

/**
 * Portlet resource (apache version)
 */
public class CATGenerativePortlet extends PortletAdapter implements PortletPageListener
{
    
    /**
     * Suffix appended to the base name when no freed ID is waiting; static, so numbering is shared
     * across all instances of this class.
     */
    private  static int 	nameIndex = 0;
    /**
     * IDs handed back through freeCommandID; getNewCommandID reuses them oldest first before
     * minting a new number.
     */
    private  static Vector	freeNames = new Vector();
        /**
         * Session attribute key under which doView keeps the portlet ID for the current user.
         */
        private static String    ID_VAR_NAME = "portletID";

    /**
     * Example: with basename "Cat", an empty free list and nameIndex 0, returns "Cat0" and leaves
     * nameIndex at 1; if the list holds "Cat5", returns "Cat5" and removes it.
     */
    private static String getNewCommandID(String basename)
    {
        String r;
        // The lock covers the check, the removal and the count together, so two callers cannot
        // get the same ID.
        synchronized(freeNames)
        {
            if (freeNames.size() > 0)
            {
                r = (String) freeNames.elementAt(0);
                freeNames.removeElementAt(0);
                return r;
            }
            return basename + nameIndex++;
        }
    }
    /**
     * Current time in milliseconds as a string, used as a URL path segment so each render requests
     * a different address.
     */
    private static String getFakeRef()
    {
        return String.valueOf(Calendar.getInstance().getTime().getTime());
    }
    /**
     * Appends at the end of the list, so an ID freed later is reused after any freed earlier.
     */
    private static void freeCommandID(String id)
    {
        freeNames.addElement(id);
    }
    /**
     * Set by init and by every lifecycle callback; trace drops messages while it is still null.
     */
    private PortletLog _myLog = null;

    
    public void init(PortletConfig portletConfig) 
        throws UnavailableException
    {
        // The parent init runs first so that getPortletLog has a configuration to draw on.
        super.init(portletConfig);
        _myLog = getPortletLog();
        trace("init");
    }


    /**
     * Called before a portlet entity is placed into service.
     * 
     * @param  portletSettings Portlet entity concrete settings.
     */
    public void initConcrete(PortletSettings portletSettings) 
        throws UnavailableException
    {
        // Re-reads the log handle so this callback can trace even if _myLog is still null here.
        _myLog = getPortletLog();
        trace("initConcrete");
    }

    /**
     * Called before a portlet entity is removed from service.
     */
    public void destroyConcrete(PortletSettings portletSettings)
    {
        _myLog = getPortletLog();
        trace("destroyConcrete");
    }

    /**
     * Called before a portlet is removed from service.
     */
    public void destroy(PortletConfig portletConfig)
    {
        _myLog = getPortletLog();
        trace("destroy");
    }

    /**
     * Notifies the portlet that a login has occurred.
     */
    public void login(PortletRequest request)
    {
        _myLog = getPortletLog();
        trace("login");
    }

    /**
     * Notifies the portlet that a logout has occurred.
     */
    public void logout(PortletSession session)
    {
        _myLog = getPortletLog();
        trace("logout");
    }

    /**
     * Renders an iframe pointing at the configured command.
     */
    public void doView(PortletRequest request, PortletResponse response)
        throws PortletException, IOException
    {
        String varServerName, varPort, varServlet, varRoot, varCommand, varDocument, varIDPortal;
        trace("doView");
        PortletSettings settings = request.getPortletSettings();
        varServerName = settings.getAttribute("server");
        // Only null counts as missing here; an empty string passes and yields a URL with an empty
        // host.
        if(varServerName == null)
        {
            PRTHTML(response,"Server name is invalid");
            return;
        }
        varPort = settings.getAttribute("port");
        // Example: "8080" becomes ":8080"; null or "" becomes "", leaving no colon after the host.
        if((varPort != null) && (varPort.compareTo("") != 0))
        {
            varPort=":"+varPort;
        }else{
            varPort ="";
        }
        varRoot = settings.getAttribute("rooturl");
        if(varRoot == null)
        {
            PRTHTML(response,"Root url is invalid");
            return;
        }
        varServlet = settings.getAttribute("servlet");
        if(varServlet == null)
        {
            PRTHTML(response,"Servlet name is invalid");
            return;
        }
        varCommand = settings.getAttribute("command");
        if(varCommand == null)
        {
            PRTHTML(response,"Command name is invalid");
            return;
        }
        varDocument = settings.getAttribute("document");
        // Example: "a.doc" becomes "/a.doc"; a missing or empty document adds nothing to the path.
        if((varDocument == null) || (varDocument.length() == 0))
        {
            varDocument="";
        }else{
            varDocument ="/"+varDocument;
        }
        // Empty when the reflective lookup fails, which leaves PageID= with no value in the URL.
        varIDPortal        = getPageID(request);

        String varIDPortlet = null;
        PortletSession varSessionPortlet = request.getPortletSession();
        // Keeping the ID in the session lets later renders for the same user reuse the same iframe
        // ID and URL ID.
        varIDPortlet = 	(String) varSessionPortlet.getAttribute(ID_VAR_NAME);
        if (varIDPortlet == null) {
            // The base name is the portlet's configured name, so IDs read like that name followed
            // by a number.
            varIDPortlet = getNewCommandID(getPortletConfig().getName());
            if (varSessionPortlet != null) {
                varSessionPortlet.setAttribute(ID_VAR_NAME, varIDPortlet);
            }
            trace("--> Initialize command with new portletID: " + varIDPortlet);
        }
        String varFakeref = getFakeRef();
        String varServName = request.getScheme()+"://"+request.getServerName();
        if((request.getServerPort() > 0) && (request.getServerPort() != 80))
            varServName += ":"+request.getServerPort();
        // Query string that carries the portlet ID and page ID to the target servlet.
        varServName = "?WPS=1&ID=" + varIDPortlet + "&PageID=" +varIDPortal;
        String varScript = "http://" + varServerName + varPort + varRoot + "/" + varServlet +"/nocache"+"/" + varFakeref+"/" +varCommand + varDocument + varServName;
        String  varIframeWidth = null;
        String varIframeHeight = null;

        // A maximized window always gets a full-width iframe with a fixed height of 800.
        if(request.getWindow().getWindowState() == PortletWindow.State.MAXIMIZED)
        {
            varIframeWidth = "100%";
            varIframeHeight = "800";
        }
        else
        {
            PortletData varData = request.getData();
            if(varData != null)
            {
                // Height is chosen in order: the per-user "iframe.height" data, then the "iframeh"
                // setting, then 300.
                varIframeHeight = (String) varData.getAttribute("iframe.height");
            }
            varIframeWidth = "100%";
            if(varIframeHeight == null)
                varIframeHeight = settings.getAttribute("iframeh");
            if(varIframeHeight == null)
                varIframeHeight = "300";
        }
        // The iframe element's ID is the portlet ID, so each session's portlet gets its own
        // element ID.
        response.getWriter().print("<iframe ID="+varIDPortlet+" frameborder=0");
        response.getWriter().print(" width='"+varIframeWidth+"' height='"+varIframeHeight+"'");
        response.getWriter().print(" src=\"" +varScript+"\" >");
        response.getWriter().println("</iframe>");
    }


    /**
     * Writes a centered bold message between line breaks; doView returns right after calling it,
     * so no iframe is written.
     */
    private void PRTHTML(PortletResponse response,String msg)
        throws PortletException, IOException
    {
        response.getWriter().println("<br>");
        response.getWriter().println("<p align=\"center\"><b>Error during page creation:"+msg+"</b></p>");
        response.getWriter().println("<br>");
    }


    private void trace(String msg)
    {
        // Skips logging when no log handle has been obtained yet.
        if(_myLog == null) return;
        _myLog.info(msg);
    }

    /**
     * Renvoie l'ObjectID de la portal page courante (chaine vide en cas d'echec)
     */
    private String getPageID (PortletRequest request) {
        String  res = "";
        Class   c = null;
        Object  portletModel = null;
        Method  getNavigationSelectionModel_Method = null;
        Object  navigationSelectionModel = null;
        Method  getSelectedNode_Method = null;
        Object  selectedNode = null;
        Method  getContentNode_Method = null;
        Object  selectedPageContentNode = null;
        Method  getObjectID_Method = null;
        Object  objectID = null;
        // Walks from the request to the portal model, its navigation selection model, the selected
        // node, that node's content node and its object ID, using reflection so the class compiles
        // without the portal classes.
        try {   
            String modelUtilClassName ="com.ibm.wps.model.ModelUtil";
            c = Class.forName(modelUtilClassName);
            Method method = c.getMethod("from", new Class[] {PortletRequest.class});
            portletModel = method.invoke(null, new Object[] {request});
            // The method is looked up on the model utility class and then invoked on the model
            // object that from returned.
            getNavigationSelectionModel_Method = c.getMethod("getNavigationSelectionModel", new Class[] {});
            navigationSelectionModel = getNavigationSelectionModel_Method.invoke(portletModel, new Object[] {});
            getSelectedNode_Method = Class.forName("com.ibm.portal.navigation.NavigationSelectionModel").getMethod("getSelectedNode", new Class[] {});
            selectedNode = getSelectedNode_Method.invoke(navigationSelectionModel, new Object[] {});
            getContentNode_Method = Class.forName("com.ibm.portal.navigation.NavigationNode").getMethod("getContentNode", new Class[] {});
            selectedPageContentNode = getContentNode_Method.invoke(selectedNode, new Object[] {});
            getObjectID_Method = Class.forName("com.ibm.portal.content.ContentNode").getMethod("getObjectID", new Class[] {});
            objectID = getObjectID_Method.invoke(selectedPageContentNode, new Object[] {});
            System.out.println("ObjectID de la page: " + objectID);
            res = objectID.toString();
        } catch (ClassNotFoundException e) {
            System.out.println("ClassNotFoundException in CATGenerativePortlet: " + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            System.out.println("NoSuchMethodException in CATGenerativePortlet: " + e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            System.out.println("InvocationTargetException in CATGenerativePortlet: " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.out.println("IllegalAccessException in CATGenerativePortlet: " + e);
            e.printStackTrace();
        }
        return res;
    }

       /**
        * Required by PortletPageListener; both bodies are empty, so nothing is written before or
        * after the page.
        */
       public void beginPage(PortletRequest request, PortletResponse response) {
        }

        public void endPage(PortletRequest request, PortletResponse response) {
        }
}
