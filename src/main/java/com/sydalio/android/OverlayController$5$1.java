package com.sydalio.android;

final class OverlayController$5$1 implements Callback {
	final OverlayController$5 outer;
	final String tag;

	OverlayController$5$1(OverlayController$5 outer, String tag) {
		this.outer = outer;
		this.tag = tag;
	}
	
	/**
	 * Reports the outcome of a screenshot upload; a false result logs a generic failure without
	 * the tag.
	 */
	private void onUploadResult(Boolean result) {
		String resultMsg = (result) ? "Successfully uploaded screenshot for tag: " + tag + "!" : "Failed to upload screenshot!";
		SydalioLogger.debug(resultMsg);
		// The message is shown through the overlay via postToOverlay, since this callback may
		// arrive off the thread that owns the overlay.
		OverlayController.postToOverlay(outer.overlay, new OverlayController$5$1$1(this, resultMsg));
	}

	@Override
	public final void onResult(Object result) {
		onUploadResult((Boolean)result);
	}
}
