/*
 * Sets up the SDK's third-party services once per process, when Android creates the Application.
 * attachBaseContext installs multidex first. onCreate then configures Firebase, Google Analytics,
 * the image loader, Adjust and Zendesk, reading their settings from SpilConfigManager with the
 * application context. Each service sits in its own try block that catches a missing class, so an
 * absent optional module or incomplete config only logs an error and the remaining services still
 * start. SpilSdk.resetContext() runs last, after every config read.
 */
package com.ixdanix.spilsdk.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ixdanix.spilsdk.SpilSdk;
import com.ixdanix.spilsdk.config.spil.SpilConfigManager;
import com.ixdanix.spilsdk.utils.images.cache.ImageFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.io.File;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class SpilSDKApplication extends Application {

	/**
	 * Google Analytics tracker, created by getDefaultTracker and null until that succeeds.
	 */
	private Tracker mTracker;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			// attachBaseContext runs before onCreate, so installing multidex here lets classes
			// from secondary dex files load during onCreate.
			MultiDex.install(this);
		} catch (NoClassDefFoundError exception) {
			// NoClassDefFoundError here means the MultiDex class itself is absent from the build;
			// startup continues without it.
			LoggingUtil.e("Multi-Dex dependency not included! Please add 'compile 'com.android.support:multidex:1.0.1'' to your Gradle File if you want to use Multi-Dexing");
		}
	}

	@Override
	public void onCreate() {
		 LoggingUtil.v("Called SpilSDKApplication.onCreate()");

		// To initialise the AsyncTask class
		try {
			// Class.forName also runs the class's static initialiser, here on the thread calling
			// onCreate; any Throwable is swallowed so startup goes on.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}

		// Firebase is configured before super.onCreate(), from the five values in the config's
		// Firebase section.
		initialiseFirebase();

		super.onCreate();

		// Start Google Analytics
		getDefaultTracker();

		initialiseImageLoader();

		try {
			// Init adjust
			if(SpilConfigManager.getInstance(this).isCheckedForFilePermission()){
				SpilSdk.getInstance(this).startAdjust();
			}
		} catch (NoClassDefFoundError exception) {
			LoggingUtil.e("Spil Adjust Module not included! If you want to use Adjust please include the spilsdk-adjust dependency");
		}

		try {

			//Initialise Zendesk
			String spilZendeskSubdomain = SpilConfigManager.getInstance(this).getZendesk().getSubdomain();
			String spilZendeskAppId = SpilConfigManager.getInstance(this).getZendesk().getAppId();
			String spilZendeskOAuthClientId = SpilConfigManager.getInstance(this).getZendesk().getOauthClientId();

			// All three Zendesk values must be non-empty. A null Zendesk section or null value
			// throws NullPointerException, which is caught below and logged with the same message
			// as the empty case.
			if(spilZendeskSubdomain.length() > 0 && !spilZendeskSubdomain.isEmpty() && spilZendeskAppId.length()
					> 0 && !spilZendeskAppId.isEmpty() && spilZendeskOAuthClientId.length() > 0 && !spilZendeskOAuthClientId.isEmpty()){

				LoggingUtil.d("Enabling Zendesk");

				ZendeskConfig.INSTANCE.init(this, spilZendeskSubdomain,
						spilZendeskAppId,
						spilZendeskOAuthClientId);

				// The Zendesk identity is anonymous, with no user details attached.
				Identity identity = new AnonymousIdentity.Builder().build();
				ZendeskConfig.INSTANCE.setIdentity(identity);

			}else{
				LoggingUtil.e("Spil Zendesk Module initialisation failed! Please make sure you include all the necessary information in the 'defaultGameConfig.json' file (subdomain, appId and oauthClientId). ");
			}
		} catch (NoClassDefFoundError exception) {
			LoggingUtil.e("Spil Zendesk Module not included! If you want to use zendesk please include the spilsdk-zendesk dependency");
		} catch (NullPointerException exception) {
			LoggingUtil.e("Spil Zendesk Module initialisation failed! Please make sure you include all the necessary information in the 'defaultGameConfig.json' file (subdomain, appId and oauthClientId). ");
		}

		// SpilUnityActivity.onCreate also calls this before it first uses SpilSdk with the
		// activity.
		SpilSdk.resetContext();
	}

	/**
	 * Builds the tracker lazily under the instance lock; once mTracker is set, later calls do
	 * nothing. A missing analytics library or missing config section ends in the catch with
	 * mTracker still null, so a later call would try again.
	 */
	private synchronized void getDefaultTracker() {
		if (mTracker == null) {
			try{
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				mTracker = analytics.newTracker(SpilConfigManager.getInstance(this).getGoogleServices().getAnalyticsId());
				// Turns on uncaught-exception reporting and automatic activity tracking.
				mTracker.enableExceptionReporting(true);
				mTracker.enableAutoActivityTracking(true);
			}catch (Exception | NoClassDefFoundError ignore){
				LoggingUtil.e("Google Analytics couldn't be initialised. Please make sure you have the necessary dependencies and you included the 'googleAnalyticsId' key-value in your 'defaultGameConfig.json' file");
			}
		}
	}

	/**
	 * Each field is read through SpilConfigManager. A null Firebase section throws inside the
	 * builder chain and lands in the catch, where it is logged as a missing module.
	 */
	private void initialiseFirebase() {
		try{
			LoggingUtil.d("Enabling Firebase");

			FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
					.setApplicationId(SpilConfigManager.getInstance(this).getFirebase().getApplicationId())
					.setApiKey(SpilConfigManager.getInstance(this).getFirebase().getApiKey())
					.setGcmSenderId(SpilConfigManager.getInstance(this).getFirebase().getGcmSenderId())
					.setDatabaseUrl(SpilConfigManager.getInstance(this).getFirebase().getDatabaseUrl())
					.setStorageBucket(SpilConfigManager.getInstance(this).getFirebase().getStorageBucket())
					.build());
		}catch (Exception | NoClassDefFoundError ignore){
			LoggingUtil.e("Spil Firebase Module not included! If you want to use Firebase for Dynamic Link and Crash Reporting please include the spilsdk-firebase dependency");
		}
	}

	/**
	 * Forwards only resume and pause to Adjust and leaves the other callbacks empty; it has an
	 * effect only once registered with registerActivityLifecycleCallbacks.
	 */
	public final static class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
		@Override public void onActivityStarted(Activity activity) { }
		@Override public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}
		@Override public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}
		@Override public void onActivityStopped(Activity activity) { }
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
		@Override public void onActivityDestroyed(Activity activity) { }
	}

	private void initialiseImageLoader(){
		try {
			// Images are cached on disk, not in memory. RGB_565 stores 2 bytes per pixel instead
			// of the 4 used by ARGB_8888, halving decoded bitmap size, and IN_SAMPLE_INT
			// downsamples by whole-number factors.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(false)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();

			File cacheDir = StorageUtils.getCacheDirectory(this);
			// 100 MB disk cache
			LruDiskCache diskCache = new LruDiskCache(cacheDir, new ImageFileNameGenerator(), 100 * 1024 * 1024);

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY).denyCacheImageMultipleSizesInMemory()
					.diskCache(diskCache)
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.defaultDisplayImageOptions(defaultOptions)
					.build();

			ImageLoader.getInstance().init(config);
		} catch (Exception | NoClassDefFoundError e) {
			// A failure here leaves ImageLoader uninitialised, but startup continues.
			e.printStackTrace();
		}
	}

}
