package com.tallelix.myvario.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tallelix.myvario.R;

/**
 * Terms of use shown before a new installation. Accept reports onDialogPositiveClick(this, action)
 * to the host, which dismisses the dialog; reject reports onDialogNegativeClick(this, action) and
 * closes the dialog.
 */
public class DisclaimerDialog extends Dialog {

	private final String action;
	private final DialogClicks listener;

	/**
	 * listener is called unchecked on each button press, so it must not be null.
	 */
	public DisclaimerDialog(Context context, String action, DialogClicks listener) {
		super(context);
		this.action = action;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.disclaimer_title);
		setContentView(R.layout.disclaimer_dialog);
		// Only the buttons close it: back or a touch outside would leave the choice unanswered.
		setCancelable(false);

		findViewById(R.id.b_disclaimer_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing is left to the host.
				listener.onDialogPositiveClick(DisclaimerDialog.this, action);
			}
		});

		findViewById(R.id.b_disclaimer_reject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDialogNegativeClick(DisclaimerDialog.this, action);
				// Reported before dismiss, so the dialog is still showing during the callback.
				dismiss();
			}
		});
	}
}
