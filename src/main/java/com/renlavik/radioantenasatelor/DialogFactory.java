/*
 * Makes an alert titled with the app name. Its OK button only dismisses it, and no message is set
 * here.
 */
package com.renlavik.radioantenasatelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of the station's screen.
 */
public final class DialogFactory {
	public static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
