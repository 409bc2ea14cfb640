package com.sydalio.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.android.R;
import com.sydalio.android.Sydalio;

/**
 * A minimal app screen embedding the localization SDK: a text shown from the entry "title", a
 * page whose script asks the SDK for its strings, and a localized menu.
 */
public class HostActivity extends Activity {
	public TextView title;
	public WebView page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Sydalio.start(this);

		title = new TextView(this);
		title.setText("Welcome");
		title.setTag(R.id.SYDALIO_TEXT_STRINGID_KEY, "title");
		page = new WebView(this);
		// Without JavaScript, the page's script could not ask the SDK for its strings.
		page.getSettings().setJavaScriptEnabled(true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(title);
		layout.addView(page);
		setContentView(layout);
	}

	@Override
	public MenuInflater getMenuInflater() {
		// Every inflation goes through the SDK's wrapper, including the one in
		// onCreateOptionsMenu, so the menu titles come out localized.
		return Sydalio.wrapMenuInflater(this, super.getMenuInflater());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is looked up by name at run time; getIdentifier gives 0 when no menu of that
		// name exists.
		getMenuInflater().inflate(getResources().getIdentifier("sydalio_example", "menu", getPackageName()), menu);
		return true;
	}
}
