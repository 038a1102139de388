package com.lanvebex.catjsystem.catjsytransaction;

/**
 * Stand-in for the dialog framework: the one transaction manager. It runs the work in the
 * caller's thread and passes its exception on.
 */
public class CATTransactionManager
{
	private static CATTransactionManager	_instance	= new CATTransactionManager();

	public static CATTransactionManager getInstance()
	{
		return _instance;
	}

	public void runTransactional(boolean readOnly, ICATTransactional work, Object parameters) throws Exception
	{
		work.runTransactional(parameters);
	}
}
