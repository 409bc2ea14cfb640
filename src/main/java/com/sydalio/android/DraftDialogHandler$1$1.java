package com.sydalio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

final class DraftDialogHandler$1$1 implements View.OnClickListener {
	final DraftDialogHandler$1 outer;
	final Dialog dialog;

	DraftDialogHandler$1$1(DraftDialogHandler$1 outer, Dialog dialog) {
		this.outer = outer;
		this.dialog = dialog;
	}

	/**
	 * Checks the typed PIN with the server off the main thread. A right PIN closes the dialog and
	 * switches draft mode; a wrong one shows an error and leaves the dialog open to try again.
	 */
	@Override
	public final void onClick(View view) {
		final String pin = ((EditText) dialog.findViewById(R.id.sydalio_password)).getText().toString();
		final DraftDialogHandler handler = outer.handler;
		new Thread(new Runnable() {
			@Override
			public final void run() {
				final boolean right = handler.owner.checkPin(pin);
				handler.owner.handler.post(new Runnable() {
					@Override
					public final void run() {
						if (right) {
							dialog.dismiss();
							handler.owner.switchDraftMode();
						} else {
							new AlertDialog.Builder(handler.context)
									.setTitle(R.string.ID_SYDALIO_TITLE_ERROR)
									.setMessage(R.string.ID_SYDALIO_WRONG_PIN)
									.setPositiveButton(R.string.ID_SYDALIO_OK, null)
									.show();
						}
					}
				});
			}
		}).start();
	}
}
