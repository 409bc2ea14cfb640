package com.github.airk.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the Trigger job library, with only what the SDK uses: a job is run on a worker thread as soon as
 * the device has a network. Jobs scheduled without one wait until a connectivity change brings it back.
 */
public class Trigger {

	private static Trigger instance;

	private final Context context;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final List<Runnable> waiting = new ArrayList<>();

	private Trigger(Context context) {
		this.context = context.getApplicationContext();
		this.context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				runWaitingJobs();
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static synchronized Trigger getInstance(Context context) {
		if (instance == null) {
			instance = new Trigger(context);
		}
		return instance;
	}

	/**
	 * Runs the job on the worker thread now when the device has a network, otherwise after the next connectivity
	 * change that brings one.
	 */
	public synchronized void schedule(Runnable job) {
		if (hasNetwork()) {
			executor.execute(job);
		} else {
			waiting.add(job);
		}
	}

	private synchronized void runWaitingJobs() {
		if (hasNetwork()) {
			for (Runnable job : waiting) {
				executor.execute(job);
			}
			waiting.clear();
		}
	}

	private boolean hasNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
