package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsypo.CATPO;

/**
 * Stand-in for the dialog framework: gives the servers of an environment. Only the user server
 * "CATJsyPO" exists here.
 */
public class CATServerManager
{
	public static Object getServer(CATEnvironment environment, String serverName)
	{
		if ("CATJsyPO".equals(serverName))
			return new CATPO(environment);
		return null;
	}
}
