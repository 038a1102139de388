package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.util.StringTokenizer;

/**
 * Stand-in for the dialog framework: the user server of an environment. The known logins are the
 * comma list "users" of the environment.
 */
public class CATPO
{
	private CATEnvironment	_environment;

	public CATPO(CATEnvironment environment)
	{
		_environment = environment;
	}

	/**
	 * @return the user, or null when the login is not listed
	 */
	public CATIUser getUserFromLogin(String login)
	{
		if (_environment == null)
			return null;
		StringTokenizer users = new StringTokenizer(_environment.getValue("users", ""), ",");
		while (users.hasMoreTokens())
		{
			if (users.nextToken().trim().equals(login))
				return newUser(login);
		}
		return null;
	}

	public CATIUser getAnonymous()
	{
		return newUser("anonymous");
	}

	private static CATIUser newUser(final String name)
	{
		return new CATIUser()
		{
			public String getName()
			{
				return name;
			}
		};
	}
}
