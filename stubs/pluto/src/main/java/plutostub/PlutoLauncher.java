package plutostub;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the real Apache Pluto portal (its WAR at /pluto, with the page configuration beside this
 * module) and the portlet WAR of part 003 at /catjportletres, in an embedded Tomcat on 127.0.0.1.
 * Arguments: [port] (default 8080). Log in as pluto / pluto.
 */
public class PlutoLauncher
{
	public static void main(String[] args) throws Exception
	{
		File module = new File("stubs/pluto").isDirectory() ? new File("stubs/pluto") : new File(".");
		File wars = new File(module, "target/wars");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(module, "target/tomcat").getAbsolutePath());
		new File(module, "target/tomcat/webapps").mkdirs();
		tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.addUser("pluto", "pluto");
		tomcat.addRole("pluto", "pluto");

		Context portal = deploy(tomcat, "/pluto", new File(wars, "pluto-portal.war"));
		StandardRoot root = new StandardRoot(portal);
		root.addPreResources(new FileResourceSet(root, "/WEB-INF/pluto-portal-driver-config.xml", new File(module, "pluto-portal-driver-config.xml").getAbsolutePath(), "/"));
		portal.setResources(root);
		tomcat.start();
		// deployed once the portal runs, its portlet servlet registers at once
		deploy(tomcat, "/catjportletres", new File(wars, "catjportletres-003.war"));
		System.out.println("Portal started: http://127.0.0.1:" + tomcat.getConnector().getPort() + "/pluto/portal");
		tomcat.getServer().await();
	}

	private static Context deploy(Tomcat tomcat, String path, File war)
	{
		Context context = tomcat.addWebapp(path, war.getAbsolutePath());
		context.setCrossContext(true);
		StandardJarScanner scanner = new StandardJarScanner();
		scanner.setScanManifest(false);
		context.setJarScanner(scanner);
		return context;
	}
}
