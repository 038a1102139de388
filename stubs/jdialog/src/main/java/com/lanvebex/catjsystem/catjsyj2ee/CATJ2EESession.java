package com.lanvebex.catjsystem.catjsyj2ee;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;

/**
 * Stand-in for the dialog framework: a session tied to one HTTP session.
 */
public class CATJ2EESession extends CATSession
{
	private String	_httpSessionId;

	public CATJ2EESession(String httpSessionId, CATIUser user, String language, String environmentName, CATPO po)
	{
		super(user, language, environmentName, po);
		_httpSessionId = httpSessionId;
	}
}
