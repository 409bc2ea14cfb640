package com.sydalio.android;

import android.widget.Toast;

final class OverlayController$5$1$1 implements Runnable {
	final OverlayController$5$1 outer;
	final String message;

	OverlayController$5$1$1(OverlayController$5$1 outer, String message) {
		this.outer = outer;
		this.message = message;
	}

	@Override
	public final void run() {
		Toast.makeText(outer.outer.overlay.activity, message, Toast.LENGTH_LONG).show();
	}
}
