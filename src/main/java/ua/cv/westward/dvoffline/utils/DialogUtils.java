/*
 * Builds a two-button confirmation dialog from string resources.
 */
package ua.cv.westward.dvoffline.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

	/**
	 * OK runs onOk; Cancel only closes the dialog.
	 */
	public static Dialog confirmDialog(Context context, int titleRes, int messageRes,
			DialogInterface.OnClickListener onOk) {
		// The dialog is created but not shown; the caller shows it. If onOk is null, OK also just
		// closes the dialog.
		return new AlertDialog.Builder(context)
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
