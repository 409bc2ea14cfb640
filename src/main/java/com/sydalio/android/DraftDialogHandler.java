/*
 * Guards and runs the PIN dialog that toggles draft mode. show refuses when the cached app
 * settings disable draft mode; otherwise it posts the dialog to the controller's main-thread
 * handler. The OK button checks the PIN against the server on a worker thread and, back on the
 * main thread, either switches draft mode through the owner or shows an error. Cancel only
 * dismisses the dialog.
 */
package com.sydalio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Opens the PIN dialog that switches draft mode, when the app's settings allow draft mode.
 */
final class DraftDialogHandler {
	final Context context;
	final OverlayController owner;

	DraftDialogHandler(Context context, OverlayController owner) {
		this.context = context;
		this.owner = owner;
	}

	void show() {
		if (!owner.cache.draftModeEnabled) {
			SydalioLogger.warn("Draft mode is not enabled for this app.");
			return;
		}
		// Posted, so show may be called from any thread while the dialog is still built on the
		// main looper.
		owner.handler.post(new ShowPinDialog(this));
	}

	static final class ShowPinDialog implements Runnable {
		final DraftDialogHandler dialogHandler;

		ShowPinDialog(DraftDialogHandler dialogHandler) {
			this.dialogHandler = dialogHandler;
		}

		@Override
		public final void run() {
			final Dialog dialog = new Dialog(dialogHandler.context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.sydalio_login);
			TextView title = (TextView) dialog.findViewById(R.id.sydalio_pin_title);
			// The title reflects the state before the switch: with draft mode on, confirming turns
			// it off.
			title.setText(dialogHandler.owner.draftMode ? "Disable Draft Mode" : "Enable Draft Mode");
			Button ok = (Button) dialog.findViewById(R.id.sydalio_button_ok);
			ok.setOnClickListener(new PinCheckListener(this, dialog));

			Button cancel = (Button) dialog.findViewById(R.id.sydalio_button_abort);
			cancel.setOnClickListener(new CancelListener(this, dialog));

			dialogHandler.owner.refreshDraftState();
			dialog.show();
			// Keeps the soft keyboard up so the PIN can be typed straight away.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	static final class PinCheckListener implements View.OnClickListener {
		final ShowPinDialog outer;
		final Dialog dialog;

		PinCheckListener(ShowPinDialog outer, Dialog dialog) {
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
			final DraftDialogHandler dialogHandler = outer.dialogHandler;
			// checkPin blocks on a network request, so it must not run on the main thread.
			new Thread(new Runnable() {
				@Override
				public final void run() {
					final boolean right = dialogHandler.owner.checkPin(pin);
					// Back on the main looper, since the dialogs may only be touched there.
					dialogHandler.owner.handler.post(new Runnable() {
						@Override
						public final void run() {
							if (right) {
								dialog.dismiss();
								dialogHandler.owner.switchDraftMode();
							} else {
								// A failed request also counts as a wrong PIN, because checkPin
								// returns false for both; the PIN dialog stays open.
								new AlertDialog.Builder(dialogHandler.context)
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

	static final class CancelListener implements View.OnClickListener {
		final ShowPinDialog outer;
		final Dialog dialog;

		CancelListener(ShowPinDialog outer, Dialog dialog) {
			this.outer = outer;
			this.dialog = dialog;
		}

		@Override
		public final void onClick(View view) {
			// Draft mode is left unchanged.
			dialog.dismiss();
		}
	}
}
