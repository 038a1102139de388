package com.lanvebex.catjdialog;

/**
 * Stand-in for the dialog framework: a notification sent between dialogs.
 */
public class CATNotification
{
}
