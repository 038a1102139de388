package wsrpstub;

import java.net.URLEncoder;

import javax.portlet.Portlet;

import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockPortletContext;

/**
 * Stand-in for a WSRP consumer: starts the dialog proxy stand-in, then renders part 003's portlet
 * once the way a WSRP producer does, its response's encodeURL rewriting URLs for the consumer, and
 * prints the markup. Arguments: [proxy port] (default 8091).
 */
public class Consumer
{
	public static void main(String[] args) throws Exception
	{
		DialogProxy proxy = new DialogProxy(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		try
		{
			MockPortletContext context = new MockPortletContext();
			MockPortletConfig config = new MockPortletConfig(context, "JDialogPortlet");
			config.addInitParameter("StartCommand", "PartList");
			config.addInitParameter("Document", "parts.xml");
			config.addInitParameter("Environment", "catjportletres");
			config.addInitParameter("proxy.servlet.url", proxy.getURL());
			Portlet portlet = (Portlet) Class.forName("com.lanvebex.catjdialogwps.catjportletres.JDialogJSR168Portlet").newInstance();
			portlet.init(config);

			MockRenderRequest request = new MockRenderRequest();
			request.setContextPath("/catjportletres");
			request.setSession(new MockPortletSession(context));
			MockRenderResponse response = new WSRPRenderResponse();
			portlet.render(request, response);
			System.out.println(response.getContentAsString());
		}
		finally
		{
			proxy.stop();
		}
	}

	/**
	 * A render response whose URLs are rewritten for the consumer, as a WSRP producer's are.
	 */
	public static class WSRPRenderResponse extends MockRenderResponse
	{
		public String encodeURL(String path)
		{
			try
			{
				return "wsrp_rewrite?wsrp-urlType=resource&wsrp-url=" + URLEncoder.encode(path, "UTF-8") + "/wsrp_rewrite";
			}
			catch (java.io.UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
