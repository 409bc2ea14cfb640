package com.sydalio.android;

import android.content.Context;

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
		owner.handler.post(new DraftDialogHandler$1(this));
	}
}
