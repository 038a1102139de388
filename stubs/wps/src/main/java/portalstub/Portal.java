/*
 * Runs one page of portlets from a properties object: the constructor builds an Entry per
 * comma-separated name in "portlets" (class from NAME.class, settings from NAME.setting.*, init
 * parameters from NAME.init.*, a session over the one shared HttpSession), calls init and
 * initConcrete in page order, and calls login on each only after all are initialised. Each Request
 * wraps the shared session and the page's user, and reads NAME.data.* and NAME.window afresh on
 * each call. view runs beginPage for all portlets, then the title and markup of each, then endPage
 * for all. action and message reach one named portlet, and a portlet's context can send to a named
 * portlet or, with a null name, to every other one. The Portal is also its own property broker:
 * actions are kept per PortletSettings object, and changedProperties hands each action to the
 * entry whose settings are that same object. close runs logout, destroyConcrete and destroy per
 * entry.
 */
package portalstub;

import com.ibm.wps.model.ModelUtil;
import com.ibm.wps.pb.property.Action;
import com.ibm.wps.pb.property.Parameter;
import com.ibm.wps.pb.property.Property;
import com.ibm.wps.pb.property.PropertyValue;
import com.ibm.wps.pb.service.PropertyBrokerService;
import com.ibm.wps.pb.service.PropertyBrokerServiceException;
import com.ibm.wps.pb.service.PropertyBrokerServiceExtended;
import com.ibm.wps.pe.pc.legacy.core.PortletSessionImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.jetspeed.portlet.AccessDeniedException;
import org.apache.jetspeed.portlet.Client;
import org.apache.jetspeed.portlet.DefaultPortletMessage;
import org.apache.jetspeed.portlet.PortletAdapter;
import org.apache.jetspeed.portlet.PortletConfig;
import org.apache.jetspeed.portlet.PortletContext;
import org.apache.jetspeed.portlet.PortletData;
import org.apache.jetspeed.portlet.PortletException;
import org.apache.jetspeed.portlet.PortletMessage;
import org.apache.jetspeed.portlet.PortletPageListener;
import org.apache.jetspeed.portlet.PortletRequest;
import org.apache.jetspeed.portlet.PortletResponse;
import org.apache.jetspeed.portlet.PortletSession;
import org.apache.jetspeed.portlet.PortletSettings;
import org.apache.jetspeed.portlet.PortletTitleListener;
import org.apache.jetspeed.portlet.PortletWindow;
import org.apache.jetspeed.portlet.User;
import org.apache.jetspeed.portlet.event.ActionEvent;
import org.apache.jetspeed.portlet.event.ActionListener;
import org.apache.jetspeed.portlet.event.MessageEvent;
import org.apache.jetspeed.portlet.event.MessageListener;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * Stand-in for the legacy portal: runs one page of portlets for one user. The page file
 * (properties) names the page (page.name), the user's login (user) and the portlets (portlets,
 * a comma list); for each portlet NAME: NAME.class, NAME.init.*, NAME.setting.*, NAME.data.* and
 * NAME.window (NORMAL, MAXIMIZED, MINIMIZED). The steps are
 * <code>view</code>, <code>action PORTLET ACTIONSTRING name=value...</code> and
 * <code>message PORTLET text</code>.
 */
public class Portal implements PropertyBrokerServiceExtended
{
	private Properties		_page;
	private HttpSession		_httpSession	= new MockHttpSession();
	private Vector			_entries		= new Vector();
	private Hashtable		_actions		= new Hashtable();

	/**
	 * One portlet of the page, with its configuration and its session.
	 */
	private class Entry extends MockServletConfig implements PortletConfig, PortletContext
	{
		private String			_name;
		private PortletAdapter	_portlet;
		private PortletSettings	_settings;
		private PortletSession	_session;

		Entry(String name) throws Exception
		{
			super(name);
			_name = name;
			_portlet = (PortletAdapter) Class.forName(_page.getProperty(name + ".class")).newInstance();
			_settings = new PortletSettings(subset(name + ".setting."));
			_session = new PortletSessionImpl(_httpSession, name);
			Properties init = subset(name + ".init.");
			for (Enumeration e = init.propertyNames(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				addInitParameter(key, init.getProperty(key));
			}
		}

		public String getName()
		{
			return _name;
		}

		public PortletContext getContext()
		{
			return this;
		}

		public void send(String portletName, PortletMessage message) throws AccessDeniedException
		{
			for (int i = 0; i < _entries.size(); i++)
			{
				Entry entry = (Entry) _entries.elementAt(i);
				if (portletName == null ? entry != this : entry._name.equals(portletName))
					deliver(entry, message);
			}
		}

		public Object getService(Class service)
		{
			return service.isInstance(Portal.this) ? Portal.this : null;
		}
	}

	/**
	 * A request to one portlet of the page; all of them share the user's HTTP session.
	 */
	private class Request extends MockHttpServletRequest implements PortletRequest
	{
		private Entry	_entry;

		Request(Entry entry)
		{
			_entry = entry;
			setSession(_httpSession);
			setRemoteUser(_page.getProperty("user"));
			addHeader("User-Agent", "portalstub");
			setAttribute(ModelUtil.class.getName(), new ModelUtil(_page.getProperty("page.name")));
		}

		public PortletSettings getPortletSettings()
		{
			return _entry._settings;
		}

		public PortletSession getPortletSession()
		{
			return _entry._session;
		}

		public User getUser()
		{
			return getRemoteUser() == null ? null : new User(getRemoteUser());
		}

		public PortletData getData()
		{
			return new PortletData(subset(_entry._name + ".data."));
		}

		public PortletWindow getWindow()
		{
			return new PortletWindow(PortletWindow.State.valueOf(_page.getProperty(_entry._name + ".window")));
		}

		public Client getClient()
		{
			return new Client(getHeader("User-Agent"));
		}
	}

	public Portal(Properties page) throws Exception
	{
		_page = page;
		String[] names = page.getProperty("portlets", "").split(",");
		for (int i = 0; i < names.length; i++)
		{
			Entry entry = new Entry(names[i].trim());
			_entries.addElement(entry);
			entry._portlet.init(entry);
			entry._portlet.initConcrete(entry._settings);
		}
		for (int i = 0; i < _entries.size(); i++)
		{
			Entry entry = (Entry) _entries.elementAt(i);
			entry._portlet.login(new Request(entry));
		}
	}

	private Properties subset(String prefix)
	{
		Properties result = new Properties();
		for (Enumeration e = _page.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			if (key.startsWith(prefix))
				result.setProperty(key.substring(prefix.length()), _page.getProperty(key));
		}
		return result;
	}

	private Entry entry(String name)
	{
		for (int i = 0; i < _entries.size(); i++)
		{
			if (((Entry) _entries.elementAt(i))._name.equals(name))
				return (Entry) _entries.elementAt(i);
		}
		throw new IllegalArgumentException("No portlet " + name + " on the page");
	}

	private void deliver(Entry entry, PortletMessage message)
	{
		if (!(entry._portlet instanceof MessageListener))
			return;
		try
		{
			((MessageListener) entry._portlet).messageReceived(new MessageEvent(message, new Request(entry)));
		}
		catch (PortletException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Renders the page: beginPage of all, the title and markup of each, endPage of all.
	 * 
	 * @return the page, each portlet under its name and title
	 */
	public String view() throws Exception
	{
		StringBuffer page = new StringBuffer();
		for (int i = 0; i < _entries.size(); i++)
		{
			Entry entry = (Entry) _entries.elementAt(i);
			if (entry._portlet instanceof PortletPageListener)
				((PortletPageListener) entry._portlet).beginPage(new Request(entry), new PortletResponse(entry._name));
		}
		for (int i = 0; i < _entries.size(); i++)
		{
			Entry entry = (Entry) _entries.elementAt(i);
			PortletResponse title = new PortletResponse(entry._name);
			if (entry._portlet instanceof PortletTitleListener)
				((PortletTitleListener) entry._portlet).doTitle(new Request(entry), title);
			PortletResponse markup = new PortletResponse(entry._name);
			entry._portlet.doView(new Request(entry), markup);
			page.append("== " + entry._name + ": " + title.getMarkup() + " ==\n" + markup.getMarkup() + "\n");
		}
		for (int i = 0; i < _entries.size(); i++)
		{
			Entry entry = (Entry) _entries.elementAt(i);
			if (entry._portlet instanceof PortletPageListener)
				((PortletPageListener) entry._portlet).endPage(new Request(entry), new PortletResponse(entry._name));
		}
		return page.toString();
	}

	/**
	 * Triggers the action on the portlet, with the parameters given as name=value.
	 */
	public void action(String portletName, String actionString, String[] params) throws PortletException
	{
		Entry entry = entry(portletName);
		Request request = new Request(entry);
		for (int i = 0; i < params.length; i++)
		{
			int equals = params[i].indexOf('=');
			request.addParameter(params[i].substring(0, equals), params[i].substring(equals + 1));
		}
		((ActionListener) entry._portlet).actionPerformed(new ActionEvent(actionString, request));
	}

	/**
	 * Sends a text message to the portlet, as another portlet would.
	 */
	public void message(String portletName, String text)
	{
		deliver(entry(portletName), new DefaultPortletMessage(text));
	}

	/**
	 * Logs the user out and takes the portlets down.
	 */
	public void close() throws PortletException
	{
		for (int i = 0; i < _entries.size(); i++)
		{
			Entry entry = (Entry) _entries.elementAt(i);
			entry._portlet.logout(entry._session);
			entry._portlet.destroyConcrete(entry._settings);
			entry._portlet.destroy(entry);
		}
	}

	// The property broker of the page

	public void registerActions(PortletRequest request, PortletSettings settings, Action[] actions)
	{
		Vector registered = (Vector) _actions.get(settings);
		if (registered == null)
			_actions.put(settings, registered = new Vector());
		for (int i = 0; i < actions.length; i++)
			registered.addElement(actions[i]);
	}

	public void unregisterActions(PortletRequest request, PortletSettings settings)
	{
		_actions.remove(settings);
	}

	public Action[] getActions(PortletRequest request, Property property)
	{
		Vector found = new Vector();
		for (Enumeration e = _actions.elements(); e.hasMoreElements();)
		{
			Vector registered = (Vector) e.nextElement();
			for (int i = 0; i < registered.size(); i++)
			{
				Action action = (Action) registered.elementAt(i);
				Parameter[] parameters = action.getParameters();
				for (int j = 0; j < parameters.length; j++)
				{
					Property p = parameters[j].getProperty();
					if (p.getType().equals(property.getType()) && p.getNamespace().equals(property.getNamespace()) && !found.contains(action))
						found.addElement(action);
				}
			}
		}
		Action[] result = new Action[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Delivers each action to the portlet that registered it; the value is the request parameter
	 * named after the property of each of the action's parameters.
	 */
	public void changedProperties(PortletRequest request, PortletConfig config, PropertyValue value, Action[] actions) throws PropertyBrokerServiceException
	{
		for (int i = 0; i < actions.length; i++)
		{
			Entry owner = null;
			for (int j = 0; j < _entries.size(); j++)
			{
				if (((Entry) _entries.elementAt(j))._settings == actions[i].getSettings())
					owner = (Entry) _entries.elementAt(j);
			}
			if (owner == null)
				throw new PropertyBrokerServiceException("No portlet registered action " + actions[i].getName());
			Request target = new Request(owner);
			Parameter[] parameters = actions[i].getParameters();
			for (int j = 0; j < parameters.length; j++)
				target.addParameter(parameters[j].getProperty().getName(), String.valueOf(value.getValue()));
			try
			{
				((ActionListener) owner._portlet).actionPerformed(new ActionEvent(actions[i].getName(), target));
			}
			catch (PortletException e)
			{
				throw new PropertyBrokerServiceException(e.toString());
			}
		}
	}

	/**
	 * Portal PAGEFILE STEP...: starts the page, runs the steps, printing each view, and ends it.
	 */
	public static void main(String[] args) throws Exception
	{
		Properties page = new Properties();
		InputStream in = new FileInputStream(args[0]);
		page.load(in);
		in.close();
		Portal portal = new Portal(page);
		int i = 1;
		while (i < args.length)
		{
			String step = args[i++];
			if (step.equals("view"))
			{
				System.out.println(portal.view());
			}
			else if (step.equals("action"))
			{
				String portlet = args[i++];
				String actionString = args[i++];
				int first = i;
				while (i < args.length && args[i].indexOf('=') > 0)
					i++;
				String[] params = new String[i - first];
				System.arraycopy(args, first, params, 0, params.length);
				portal.action(portlet, actionString, params);
			}
			else if (step.equals("message"))
			{
				String portlet = args[i++];
				portal.message(portlet, args[i++]);
			}
			else
			{
				throw new IllegalArgumentException("Unknown step " + step);
			}
		}
		portal.close();
	}
}
