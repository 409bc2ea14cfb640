package com.sydalio.android;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

final class OverlayController$6$1 implements Runnable {
	final OverlayController$6 outer;
	final List<String> screenTags;

	OverlayController$6$1(OverlayController$6 outer, List<String> screenTags) {
		this.outer = outer;
		this.screenTags = screenTags;
	}

	/**
	 * Lists the screen tags in the overlay's spinner.
	 */
	@Override
	public final void run() {
		View overlayView = outer.overlay.overlayView;
		Spinner spinner = (Spinner) overlayView.findViewById(R.id.sydalio_spinner_screentag_select);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(overlayView.getContext(), R.layout.sydalio_spinner_item, screenTags);
		adapter.setDropDownViewResource(R.layout.sydalio_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
}
