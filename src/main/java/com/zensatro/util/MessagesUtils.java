/*
 * Shows a modal alert with one OK button that has no click handler, so OK only dismisses it; the
 * id overload resolves the text first.
 */
package com.zensatro.util;

import android.app.AlertDialog;
import android.content.Context;

import com.zensatro.R;

/**
 * Alert dialogs.
 *
 */
public class MessagesUtils {

	public static void showAlertDialog(Context context, int messageId) {
		showAlertDialog(context, context.getString(messageId));
	}

	public static void showAlertDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.common_ok, null).show();
	}
}
