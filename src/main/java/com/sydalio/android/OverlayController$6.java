package com.sydalio.android;

import java.util.List;

final class OverlayController$6 implements Callback 
{	
	final OverlayController overlay;
	
	OverlayController$6(OverlayController overlay)
	{
		this.overlay = overlay;
	}
	
	/**
	 * Handles the screen tag list; a null list means the request failed and nothing is shown.
	 */
	private void onScreenTagsLoaded(List<String> result) {
		SydalioLogger.debug("loadScreentags result %s, size %s", result, (result != null) ? result.size() : null);
		if(result == null) {
			SydalioLogger.debug("Screen Tag List returned null!");
			return;
		}
		
		// The overlay may have been dismissed while the request ran, so the result is dropped when
		// no overlay view exists.
		if(overlay.overlayView == null) {
			SydalioLogger.debug("Overlay not found!");
			return;
		}

		OverlayController.postToOverlay(overlay, new OverlayController$6$1(this, result));
	}
	
	@Override
	public final void onResult(Object result) {
		onScreenTagsLoaded((List<String>)result);
	}
}
