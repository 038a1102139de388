package com.lanvebex.catjsystem.catjsytransaction;

/**
 * Stand-in for the dialog framework: work run by the transaction manager.
 */
public interface ICATTransactional
{
	public void runTransactional(Object parameters) throws Exception;
}
