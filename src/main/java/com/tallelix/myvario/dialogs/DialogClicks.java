package com.tallelix.myvario.dialogs;

import android.content.DialogInterface;

/**
 * Host side of the app's own dialogs: the dialog reports which button was pressed, together with
 * the action tag it was created with.
 */
public interface DialogClicks {

	/**
	 * action is the tag the dialog was created with, so one host can tell several dialogs apart.
	 */
	void onDialogPositiveClick(DialogInterface dialog, String action);

	void onDialogNegativeClick(DialogInterface dialog, String action);
}
