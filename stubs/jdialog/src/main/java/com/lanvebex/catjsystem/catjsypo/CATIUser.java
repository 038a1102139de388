package com.lanvebex.catjsystem.catjsypo;

/**
 * Stand-in for the dialog framework: a known user.
 */
public interface CATIUser
{
	public String getName();
}
