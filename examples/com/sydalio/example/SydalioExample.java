package com.sydalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import com.sydalio.android.Sydalio;
import com.sydalio.server.SydalioServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * Runs the host Activity with the localization SDK under Robolectric, on a German device, against
 * the stand-in server on 127.0.0.1, and prints what the SDK gives. Asserts nothing.
 * mvn -B -q test -Dtest=SydalioExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SydalioExample {

	@Test
	public void run() throws Exception {
		SydalioServer server = new SydalioServer(new File("stubs/data/sydalio"), 0);
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// The package's metadata may still be null; a new Bundle lets putString below store the
		// address.
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		info.metaData.putString("SydalioServerUrl", "http://127.0.0.1:" + server.getPort());

		// setup() takes the activity through create, start and resume, so its onCreate has already
		// called Sydalio.start.
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		System.out.println("TextView 'title': " + activity.title.getText());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		System.out.println("Menu: " + menu.getItem(0).getTitle() + ", " + menu.getItem(1).getTitle());

		// Robolectric runs no JavaScript: the page's calls to SydalioNative are made here.
		Object page = shadowOf(activity.page).getJavascriptInterface("SydalioNative");
		System.out.println("getString('title') = " + call(page, "getString", "title", "-"));
		System.out.println("getString('menu_help'), not in German = " + call(page, "getString", "menu_help", "-"));
		System.out.println("getString('missing') = " + call(page, "getString", "missing", "-"));
		// With separator ",", "3,5" gives the two arguments 3 and 5.
		System.out.println("getStringWithArguments('score', '3,5') = " + call(page, "getStringWithArguments", "score", "3,5", ",", "-"));
		System.out.println("getStringWithArguments('greeting', {name: Ana}) = " + call(page, "getStringWithArguments", "greeting", "{\"name\":\"Ana\"}", "json", "-"));
		for (int quantity : new int[] { 1, 5 }) {
			// The rule for each quantity is passed on as the plural argument, so 1 and 5 can pick
			// different forms.
			Object rule = call(page, "getPluralRuleForQuantity", quantity);
			System.out.println("apples for " + quantity + " (" + rule + ") = " + call(page, "getStringWithArgumentsAndPluralRule", "apples", "" + quantity, ",", rule, "-"));
		}

		AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		Sydalio.update(Arrays.asList("main", "shop"), Arrays.asList("0", "0"), result::set);
		// The result stays null until the callback sets it; after 10000 ms the loop stops and null
		// is printed.
		long deadline = System.currentTimeMillis() + 10000;
		while (result.get() == null && System.currentTimeMillis() < deadline) {
			// Work posted to the main looper only runs when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("update(main, shop) success: " + result.get());
		System.out.println("getString('buy') = " + call(page, "getString", "buy", "-"));
		System.out.println("getString('title'), server's group main is older = " + call(page, "getString", "title", "-"));
		server.stop();
	}

	/**
	 * Returns the result of the first public method with that name; varargs are boxed, so invoke
	 * unboxes an int such as quantity.
	 */
	private static Object call(Object bridge, String name, Object... args) throws Exception {
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
