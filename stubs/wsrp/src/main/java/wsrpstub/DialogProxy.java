package wsrpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * Stand-in for the dialog proxy server that portlets served over WSRP post their resource root
 * to: it listens on 127.0.0.1 at /CATJDialogProxy, registers each ResourceROOT posted to it and
 * answers with what it registered. Arguments: [port] (default 8091).
 */
public class DialogProxy
{
	private HttpServer	_server;
	private Vector		_resourceRoots	= new Vector();

	public DialogProxy(int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/CATJDialogProxy", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String root = null;
				String[] params = read(exchange.getRequestBody()).split("&");
				for (int i = 0; i < params.length; i++)
				{
					if (params[i].startsWith("ResourceROOT="))
						root = URLDecoder.decode(params[i].substring("ResourceROOT=".length()), "UTF-8");
				}
				String answer;
				if (exchange.getRequestMethod().equals("POST") && root != null)
				{
					_resourceRoots.addElement(root);
					answer = "Registered ResourceROOT=" + root;
					System.out.println("[CATJDialogProxy] " + answer);
				}
				else
				{
					answer = "No ResourceROOT posted";
				}
				byte[] body = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(root == null ? 400 : 200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		_server.start();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	public String getURL()
	{
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/CATJDialogProxy";
	}

	/**
	 * @return the resource roots registered so far, oldest first
	 */
	public Vector getResourceRoots()
	{
		return _resourceRoots;
	}

	public void stop()
	{
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		DialogProxy proxy = new DialogProxy(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("Dialog proxy listening at " + proxy.getURL());
	}
}
