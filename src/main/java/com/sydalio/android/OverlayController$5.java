package com.sydalio.android;

import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;

final class OverlayController$5 implements View.OnClickListener {
	final OverlayController overlay;

	OverlayController$5(OverlayController overlay) {
		this.overlay = overlay;
	}

	/**
	 * Captures the screen for the screen tag selected in the spinner; with none selected nothing
	 * is sent.
	 */
	@Override
	public final void onClick(View view) {
		Spinner spinner = (Spinner) overlay.overlayView.findViewById(R.id.sydalio_spinner_screentag_select);
		String tag = (String) spinner.getSelectedItem();
		if (tag == null) {
			SydalioLogger.warn("No screen tag selected!");
			return;
		}
		overlay.handler.post(new OverlayController$4(overlay, tag, new ArrayList<Region>(), new OverlayController$5$1(this, tag)));
	}
}
