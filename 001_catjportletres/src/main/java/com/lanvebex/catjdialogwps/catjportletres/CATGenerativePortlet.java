package com.lanvebex.catjdialogwps.catjportletres;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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
 * Portlet that shows a generative command page in an inline frame.
 */ 
public class CATGenerativePortlet extends PortletAdapter implements PortletPageListener
{

    // We'll keep an integer index for names and reuse names whenever they become free
    private static int nameIndex = 0;
    /**
     * Pool of released IDs. getNewCommandID hands these out first, oldest first, before it makes a
     * new one. The pool is locked on this vector.
     */
    private static Vector freeNames = new Vector();
    private static String ID_VAR_NAME = "portletID";
    private PortletLog _myLog = null;


    /**
	Provides the identifier (ID) of the portlet.
	@return id as a string
    */
    private static String getNewCommandID(String name)
    {
       // A pooled ID is reused whatever name is passed, so a reused ID keeps the prefix it was
       // first made with.
       synchronized (freeNames)
       {
          if (freeNames.size() > 0)
          {
             String name2 = (String)(freeNames.elementAt(0));
             freeNames.removeElementAt(0);
             return name2;
          }
          // A new ID is the config name plus a counter shared by all instances. For example, name
          // "Gen" gives "Gen0", then "Gen1".
          return name + (nameIndex++);
       }
    }

    /**
	Provides a fake referance for the portet request.
	@return fakeref as a string
    */
    private static String getFakeRef() 
    { 
       // Current time as a millisecond count string. It goes into the frame URL path, so each
       // render asks for a different address.
       return String.valueOf(Calendar.getInstance().getTime().getTime()); 
    }  

    /**
	Free the portlet identifier for other use.
	@param name The portlet identifier
    */
    private static void freeCommandID(String name)
    {
       // Returns an ID to the pool for getNewCommandID to hand out again.
       freeNames.addElement(name);
    }

    
    /**
    Init the portlet.
	@param config  : config PortletConfig 	
    */
    public void init(PortletConfig config) throws UnavailableException
    {
       super.init(config);
       // Every lifecycle callback fetches the log again, so trace works whichever callback runs
       // first. trace drops messages while the log is null.
       _myLog = getPortletLog();
       trace("init");
    }
    /**
    Concrete init : init the portlet.
	@param settings  : PortletSettings 	
	@exception  : Portlet unavailable
    */
    public void initConcrete(PortletSettings settings)throws UnavailableException
    {
       _myLog = getPortletLog();
       trace("initConcrete");
    }
    /**
    Concrete destroy
	@param settings  : PortletSettings 	
    */
    public void destroyConcrete(PortletSettings settings)
    {
       _myLog = getPortletLog();
       trace("destroyConcrete");
    }
    /**
    Close the portlet.
	@param config  : PortletConfig 	
    */
    public void destroy(PortletConfig config)
    {
       _myLog = getPortletLog();
       trace("destroy");
    }

    /**
    On Client Login
	@param request  : PortletRequest 	
    */
    public void login(PortletRequest request)
    {
       _myLog = getPortletLog();
       trace("login");
    }
    /**
    On Client Logout
	@param session  : PortletSession 	
    */
    public void logout(PortletSession session)
    {
       _myLog = getPortletLog();
       trace("logout");
    }

    /**
    Create the view of the portlet
	@param request  : PortletRequest 	
	@param response : PortletResponse 	
	@exception  : Apllication Error
	@exception  : I/O Error
    */
    public void doView(PortletRequest request, PortletResponse response)  throws PortletException, IOException
    {
     String name, port,root, servlet,command, skelfile,urlprefix,url;
    
     PortletSettings portletUserParameters=null;
	 String portletId = null;
	    
     trace("doView");

     portletUserParameters = request.getPortletSettings();

     // Server 
     name=portletUserParameters.getAttribute("server");
     // A missing server, root url, servlet or command writes an error block instead of the frame.
     // An empty string still passes these checks.
     if( name == null) {
        PRTHTML(response,"Server name is invalid");
		return;
     }	

     // Port
     port=portletUserParameters.getAttribute("port");
	 // The port is optional. "8080" becomes ":8080", and a missing or empty value adds nothing
	 // after the host.
	 if(  (port != null) && (port.compareTo("") != 0))
		port = ":"+port;
	 else
		port = "";

     // Root URL
     root=portletUserParameters.getAttribute("rooturl");
     if( root == null) {
        PRTHTML(response,"Root url is invalid");
		return;
     }	

     // Servlet
     servlet=portletUserParameters.getAttribute("servlet");

     if( servlet == null) {
        PRTHTML(response,"Servlet name is invalid");
		return;
     }	
	
	 // Command
     command=portletUserParameters.getAttribute("command");
     if( command == null) {
        PRTHTML(response,"Command name is invalid");
		return;
     }	



	 // Document
     skelfile=portletUserParameters.getAttribute("document");

     // The document is optional. "doc" becomes "/doc" after the command, and a missing or empty
     // value adds nothing.
     if(skelfile == null || skelfile.length() == 0  )
		skelfile = "";
	else
		skelfile = "/"+skelfile;

    // Page identifier
    String pageID = null;

    // Collect the ObjectID of the page
    pageID = getPageID(request);

    // Portlet session
    PortletSession session =null;
    session = request.getPortletSession();
    // The ID is kept in the portlet session, so later renders in that session reuse the same frame
    // ID and URL ID.
    portletId = (String) session.getAttribute(ID_VAR_NAME);
    if(portletId == null) 
       {
       portletId = getNewCommandID(getPortletConfig().getName());
       if (session != null)
	 	 session.setAttribute(ID_VAR_NAME, portletId);
       trace("--> Initialize command with new portletID: "+portletId);
       }
    

    // Fake Referance
    String fakereferance = getFakeRef();
      
    // Basic url
    String suffixurl = "";
    urlprefix=request.getScheme()+"://"+request.getServerName();
    if ((request.getServerPort()>0) && (request.getServerPort() != 80))
       urlprefix = urlprefix + ":"+request.getServerPort();
    
    
    suffixurl =  "?WPS=1&ID="+portletId+"&PageID="+pageID;

    // Build Full URL      http://  ServerName  PortNumber   Servlet   skeleton name
    url="http://"+name+port+root+"/"+servlet+"/nocache/"+ fakereferance + "/" + command+skelfile+suffixurl;

    String frameHeight = null;
    String frameWidth = null;

    // A maximized window gets a fixed 800 px height. Otherwise the height comes from user data
    // "iframe.height", then the "iframeh" setting, then "300". Width is always 100%.
    if(request.getWindow().getWindowState() == PortletWindow.State.MAXIMIZED )
	{
    	frameWidth = "100%";
    	frameHeight = "800";
	}
    else
	{

	PortletData portletData = request.getData();

    	// getData may return null, so user data is skipped then.
    	if(portletData != null) frameHeight = (String) portletData.getAttribute("iframe.height");

	frameWidth = "100%";

    	if(frameHeight == null)
		frameHeight = portletUserParameters.getAttribute("iframeh");
	    
    	if(frameHeight == null) frameHeight = "300";
	}


           
    // Inline Frame 
    response.getWriter().print("<iframe ID="+portletId+" frameborder=0");
    response.getWriter().print(" width='"+frameWidth+"' height='"+frameHeight+"'");
    response.getWriter().print(" src=\""+url+"\" >");
    response.getWriter().println("</iframe>");

   }//end of doView	


    /**
	PortletError message
	@param response,message	
	@exception  : Application Error
	@exception	: I/O Error
    */
    private void PRTHTML( PortletResponse response,String message) throws PortletException, IOException
    {  
	  // Callers return right after this, so the error block replaces the frame.
	  response.getWriter().println("<br>");
	  response.getWriter().println("<p align=\"center\"><b>"+"Error during page creation:"+message+"</b></p>");
	  response.getWriter().println("<br>"	); 
    }
    /**
	Display trace messages in his private log.
	@param message
    */
    private void trace(String message)
    {
       if(_myLog == null)
          return;
       _myLog.info(message);
    }


	/**
    Collect the ObjectID of the page
	@param request	
	@return the ObjectID, or an empty string on failure
    */
	private String getPageID(PortletRequest request)
	{
	   // Goes from ModelUtil.from(request) to the navigation selection model, then the selected
	   // node, the content node and its object ID. Reflection means these portal classes are only
	   // needed at call time. A failed lookup or call is printed and gives "".
	   try
	   {
		 // Portal model classes are reached by reflection
		 Class modelUtilClass = Class.forName("com.ibm.wps.model.ModelUtil");
		 Object modelUtil = modelUtilClass.getMethod("from",PortletRequest.class).invoke(null , new Object[] { request });
		 Object navigationSelectionModel = modelUtilClass.getMethod("getNavigationSelectionModel",new Class[0]).invoke(modelUtil,new Object[0]);
		 Object navigationNode = Class.forName("com.ibm.portal.navigation.NavigationSelectionModel").getMethod("getSelectedNode",new Class[0]).invoke(navigationSelectionModel,null);
		 Object contentNode = Class.forName("com.ibm.portal.navigation.NavigationNode").getMethod("getContentNode",new Class[0]).invoke(navigationNode,null);
		 Object objectIdValue = Class.forName("com.ibm.portal.content.ContentNode").getMethod("getObjectID",new Class[0]).invoke(contentNode,null);

		 System.out.println("ObjectID de la page: "+objectIdValue);
                return objectIdValue.toString();
	   }
	   catch (ClassNotFoundException e)
	   {
		System.out.println("ClassNotFoundException in CATGenerativePortlet: " + e);
		e.printStackTrace();
		return "";
	   }
	   catch (NoSuchMethodException e)
	   {
		System.out.println("NoSuchMethodException in CATGenerativePortlet: " + e);
		e.printStackTrace();
		return "";
	   }
	   catch (InvocationTargetException e)
	   {
		System.out.println("InvocationTargetException in CATGenerativePortlet: " + e);
		e.printStackTrace();
		return "";
	   }
	   catch (IllegalAccessException e)
	   {
		System.out.println("IllegalAccessException in CATGenerativePortlet: " + e);
		e.printStackTrace();
		return "";
	   }
	}
	
	/**
	Called at the beginning of the page; does nothing.
	@param request,response
    */
    public void beginPage(PortletRequest request, PortletResponse response)
    {
    }

    /**
	Called at the end of the page; does nothing.
	@param request,response
    */
    public void endPage(PortletRequest request, PortletResponse response)
    {
    }
    
}
