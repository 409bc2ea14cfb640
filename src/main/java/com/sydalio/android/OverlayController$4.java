package com.sydalio.android;

import java.util.List;

/**
 * Runnable that captures the currently visible views at run time, not at construction, and hands
 * them with the tag and positions to the screenshot upload.
 */
final class OverlayController$4 implements Runnable {
	final OverlayController overlay;
	final String tag;
	final List positions;
	final Callback callback;

	OverlayController$4(OverlayController overlay, String tag, List positions, Callback callback) {
		this.overlay = overlay;
		this.tag = tag;
		this.positions = positions;
		this.callback = callback;
	}

	@Override
	public final void run() {
		OverlayController.uploadScreenshot(overlay, DeviceUtils.getVisibleViews(), tag, positions, callback);
	}
}
