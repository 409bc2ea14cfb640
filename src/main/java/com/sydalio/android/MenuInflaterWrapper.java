package com.sydalio.android;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

final class MenuInflaterWrapper extends MenuInflater{
	/**
	 * Null unless given; inflate then uses the platform inflater built from the context.
	 */
	MenuInflater delegate;
	
	public MenuInflaterWrapper(Context context) {
		super(context);
	}
	
	public MenuInflaterWrapper(Context context, MenuInflater inflater) {
		super(context);
		delegate = inflater;
	}
	
	 /**
	  * Inflates the menu, through the wrapped inflater if one is set,
	  * and localizes it.
	  * 
	  * @param menuRes Resource ID for an XML menu resource to load
	  * @param menu The Menu to inflate into. The items and submenus will be
	  *             added to this Menu.
	 */
	@Override
	public final void inflate(int menuRes, Menu menu) {
		if (delegate != null) {
			delegate.inflate(menuRes, menu);
		} else {
			super.inflate(menuRes, menu);
		}
		
		// Runs after either inflation path, so menus built by the wrapped inflater are localized
		// too.
		OverlayController.getInstance().localizeMenu(menu);
	}
}
