package com.sydalio.android;

import android.app.Dialog;
import android.view.View;

final class DraftDialogHandler$1$2 implements View.OnClickListener {
	final DraftDialogHandler$1 outer;
	final Dialog dialog;

	DraftDialogHandler$1$2(DraftDialogHandler$1 outer, Dialog dialog) {
		this.outer = outer;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
