package com.sydalio.android;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

final class DraftDialogHandler$1 implements Runnable {
	final DraftDialogHandler handler;

	DraftDialogHandler$1(DraftDialogHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		// Builds the draft mode PIN dialog; the title shows the action that confirming will take,
		// based on the current draftMode.
		final Dialog dialog = new Dialog(handler.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sydalio_login);
		TextView title = (TextView) dialog.findViewById(R.id.sydalio_pin_title);
		title.setText(handler.owner.draftMode ? "Disable Draft Mode" : "Enable Draft Mode");
		Button ok = (Button) dialog.findViewById(R.id.sydalio_button_ok);
		ok.setOnClickListener(new DraftDialogHandler$1$1(this, dialog));

		Button cancel = (Button) dialog.findViewById(R.id.sydalio_button_abort);
		cancel.setOnClickListener(new DraftDialogHandler$1$2(this, dialog));

		// Draft state is refreshed before the dialog is shown.
		handler.owner.refreshDraftState();
		dialog.show();
		// Soft input mode is set after show() so the keyboard opens immediately for entering the
		// PIN.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
