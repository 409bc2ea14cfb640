package com.sydalio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.icu.text.PluralRules;
import android.view.MenuInflater;

import java.util.List;
import java.util.Locale;

/**
 * The SDK's calls for the app that embeds it.
 */
public final class Sydalio {

	/**
	 * Names match the plural keywords zero, one, two, few, many and other, ignoring case.
	 */
	public enum PluralRule {
		Zero, One, Two, Few, Many, Other
	}

	private Sydalio() {
	}

	/**
	 * Starts the SDK once, from the app's Application or first Activity's onCreate: loads the
	 * settings file, and from then on looks at the views of every activity when it resumes. A
	 * TextView tagged with R.id.SYDALIO_TEXT_STRINGID_KEY gets the text of that key; a WebView
	 * with JavaScript on gets the page's interface, unless tagged R.id.SYDALIO_LOCALIZE = 0.
	 */
	public static void start(Context context) {
		// Further calls do nothing, so the lifecycle callbacks are registered only once.
		if (OverlayController.instance != null) {
			return;
		}
		// The application context is kept, so the passed Activity is not held.
		OverlayController.instance = new OverlayController(context.getApplicationContext());
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(OverlayController.instance);
	}

	/**
	 * The device language's plural rule for the quantity, e.g. One for 1 in English.
	 */
	public static PluralRule getPluralRuleForQuantity(int quantity) {
		// select returns a lowercase keyword, e.g. "few" for 3 in Polish.
		String rule = PluralRules.forLocale(Locale.getDefault()).select(quantity);
		for (PluralRule pluralRule : PluralRule.values()) {
			if (pluralRule.name().equalsIgnoreCase(rule)) {
				return pluralRule;
			}
		}
		// A keyword with no matching enum name falls back to Other.
		return PluralRule.Other;
	}

	/**
	 * Fetches the groups newer than the given versions (one version per group) from the server;
	 * later lookups return their entries. The callback is told on a background thread.
	 */
	public static void update(List<String> groups, List<String> versions, SydalioCallback callback) {
		OverlayController.getInstance().update(groups, versions, callback);
	}

	/**
	 * For an Activity's getMenuInflater(): menus inflated through it get localized titles.
	 */
	public static MenuInflater wrapMenuInflater(Context context, MenuInflater inflater) {
		// Each call makes a new wrapper around the given inflater.
		return new MenuInflaterWrapper(context, inflater);
	}

	/**
	 * Asks for the PIN that switches draft mode, when the app's settings allow draft mode.
	 */
	public static void showDraftDialog(Activity activity) {
		new DraftDialogHandler(activity, OverlayController.getInstance()).show();
	}
}
