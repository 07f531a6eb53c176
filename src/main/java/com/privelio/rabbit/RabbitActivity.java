/*
 * Startup runs as a chain: onCreate publishes the activity and its preferences through InfcLib's
 * static fields, optionally waits for a strict licence check, then findExpansionFiles either
 * starts the downloader for a result or calls startEngine at once. Only startEngine creates mView,
 * so each lifecycle hook checks mView before touching the view, audio, store or sensor, yet always
 * forwards the event to the registered RabbitActivityCallbackIF objects. Activity results are
 * routed by request code through mResultCallbacks.
 */
package com.privelio.rabbit;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start: sets up InfcLib, hands the book to the engine, shows the InfcView and passes
 * lifecycle, results and the accelerometer on to the managers that registered for them.
 */
public class RabbitActivity extends Activity
{
	/**
	 * Receives the outcome of an activity started for a result; onActivityResult ignores the
	 * returned boolean.
	 */
	public interface RabbitResultCallbackIF
	{
		boolean resultOk(Intent data);
		boolean resultCancel(Intent data);
	}

	public interface RabbitActivityCallbackIF
	{
		void onResume();
		void onPause();
		void onStop();
		void onDestroy();
	}

	static final int EXPANSION_REQUEST = 0x0E4B;

	/**
	 * Keyed by request code, so registering again for a code replaces the earlier callback;
	 * nothing here removes entries, so a reused code keeps its callback.
	 */
	private HashMap<Integer, RabbitResultCallbackIF> mResultCallbacks = new HashMap<Integer, RabbitResultCallbackIF>();
	private ArrayList<RabbitActivityCallbackIF> mActivityCallbacks = new ArrayList<RabbitActivityCallbackIF>();
	private InfcView mView = null;
	private SensorManager mSensorManager = null;

	private SensorEventListener mAccelerometerListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent event)
		{
			// mView is assigned in startEngine before this listener is registered, so it is set
			// whenever a reading arrives; the three axes pass through unchanged.
			mView.accelerate(event.values[0], event.values[1], event.values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

	public void registerActivityResult(int requestCode, RabbitResultCallbackIF callback)
	{
		mResultCallbacks.put(requestCode, callback);
	}

	public void registerRabbitActivityCallback(RabbitActivityCallbackIF callback)
	{
		mActivityCallbacks.add(callback);
	}

	/**
	 * The "Path" entry becomes the intent's data, every other entry an extra. With a callback the
	 * activity is started for result and the callback gets that result.
	 */
	public void launchRabbitSubActivity(String action, int requestCode, RabbitResultCallbackIF callback, HashMap extras)
	{
		Intent intent = new Intent(action);
		for (Object o : extras.entrySet())
		{
			Map.Entry e = (Map.Entry)o;
			// A null key or null value throws NullPointerException here or in the branches below.
			if (e.getKey().equals("Path"))
				intent.setData(Uri.parse(e.getValue().toString()));
			else if (e.getValue() instanceof Parcelable)
				intent.putExtra(e.getKey().toString(), (Parcelable)e.getValue());
			else
				intent.putExtra(e.getKey().toString(), e.getValue().toString());
		}
		// The callback is registered before the start so that the later result finds it in
		// mResultCallbacks; without a callback no result is ever dispatched.
		if (callback != null)
		{
			registerActivityResult(requestCode, callback);
			startActivityForResult(intent, requestCode);
		}
		else
		{
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		InfcLib.rabbitactivity = this;
		InfcLib.prefs = getPreferences(MODE_PRIVATE);
		InfcLib.prefedit = InfcLib.prefs.edit();
		// While licence checking is on, nothing starts until the checker answers, and both a
		// refusal and an application error finish the activity without starting the engine.
		if (InfcLib.options.do_license_check)
			new LicenseChecker(this, new StrictPolicy(), ExpansionDownloaderService.BASE64_PUBLIC_KEY).checkAccess(new LicenseCheckerCallback()
			{
				// allow moves to the UI thread before continuing, because startEngine creates and
				// shows the view.
				public void allow(int reason) { runOnUiThread(new Runnable() { public void run() { findExpansionFiles(); } }); }
				public void dontAllow(int reason) { finish(); }
				public void applicationError(int errorCode) { finish(); }
			});
		else
			findExpansionFiles();
	}

	/**
	 * Without its main expansion file the app downloads it first, and goes on only when that
	 * succeeds.
	 */
	void findExpansionFiles()
	{
		if (InfcLib.options.enable_google_expansion && InfcLib.getAPKExpansionMainFile(this) == null)
		{
			// OK starts the engine; any other result code, including RESULT_CANCELED, reaches
			// resultCancel and finishes the app.
			registerActivityResult(EXPANSION_REQUEST, new RabbitResultCallbackIF()
			{
				public boolean resultOk(Intent data) { startEngine(); return true; }
				public boolean resultCancel(Intent data) { finish(); return true; }
			});
			startActivityForResult(new Intent(this, ExpansionDownloaderActivity.class), EXPANSION_REQUEST);
		}
		else
			startEngine();
	}

	void startEngine()
	{
		InfcLib.findBook();
		mView = new InfcView(this);
		setContentView(mView);
		InfcLib.InitIAP();
		InfcLib.InitTwitter();
		InfcLib.InitFacebook();
		// A device without an accelerometer gets no listener and so no accelerate calls;
		// SENSOR_DELAY_GAME sets the delivery rate.
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			mSensorManager.registerListener(mAccelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results for codes never registered, such as sub-activities launched without a callback,
		// are dropped.
		RabbitResultCallbackIF callback = mResultCallbacks.get(requestCode);
		if (callback == null)
			return;
		if (resultCode == RESULT_OK)
			callback.resultOk(data);
		else
			callback.resultCancel(data);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Before startEngine, for example while the licence check or download is still running,
		// there is no view, so only the callbacks are told.
		if (mView != null)
		{
			mView.onResume();
			mView.set_ready_to_play(true);
			InfcLib.ResumeIAP();
		}
		for (RabbitActivityCallbackIF c : mActivityCallbacks)
			c.onResume();
	}

	@Override
	protected void onPause()
	{
		if (mView != null)
		{
			mView.set_ready_to_play(false);
			InfcLib.pause_audio();
			InfcLib.sync_data();
			mView.onPause();
		}
		for (RabbitActivityCallbackIF c : mActivityCallbacks)
			c.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		for (RabbitActivityCallbackIF c : mActivityCallbacks)
			c.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (mView != null)
		{
			// The listener is registered only by startEngine, which also sets mView, so mView
			// guards the unregister.
			mSensorManager.unregisterListener(mAccelerometerListener);
			InfcLib.ShutdownIAP();
		}
		for (RabbitActivityCallbackIF c : mActivityCallbacks)
			c.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (mView != null)
			mView.onLowMemory(true);
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// The raw level is stored even when it is too mild to warn the view; from
		// TRIM_MEMORY_RUNNING_LOW up the view is warned, and it gets true only at
		// TRIM_MEMORY_RUNNING_CRITICAL or above, as onLowMemory passes.
		InfcLib.memoryLevel = level;
		if (mView != null && level >= TRIM_MEMORY_RUNNING_LOW)
			mView.onLowMemory(level >= TRIM_MEMORY_RUNNING_CRITICAL);
	}
}
