/*
 * Feeds one session of surface, touch, sensor and memory events to InfcView and checks the exact
 * calls the engine logs. Surface changes are logged at once, while low memory, touches and the
 * accelerometer reading are logged only when onDrawFrame runs on the renderer taken from the
 * view's mRenderer field, each frame ending with a pulse.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.privelio.marvelavengers.MarvelAvengers;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The test plays the GL thread: Robolectric never calls a GLSurfaceView's renderer. */
@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest
{
	/**
	 * Every call on this GL10 returns null without doing anything.
	 */
	static final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);

	private static MotionEvent event(int action, float... xy)
	{
		// xy holds x,y pairs, one per pointer, with pointer ids 0, 1 and so on.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down and event time are both now; the remaining arguments give no meta state or buttons,
		// a precision of 1, and zero for device, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void surfaceTouchesAccelerometerAndLowMemoryReachTheEngine()
	{
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// The accelerometer must exist before setup, because the activity looks for it only when
		// the engine starts.
		shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		RabbitActivity activity = Robolectric.setupActivity(MarvelAvengers.class);
		InfcView view = (InfcView)shadowOf(activity).getContentView();
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");

		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onSurfaceChanged(gl, 480, 800);
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		// Each pointer of a multi-pointer event is logged on its own line, ending with its pointer
		// id.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 50, 60));
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 12, 22, 51, 61));
		view.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 13, 23));
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				new float[] {9.8f, 0f, -2f}).build());
		activity.onLowMemory();
		// Only entries after this point are compared, so the two frames contribute the queued
		// events and two pulses.
		int before = Engine.log().size();
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);

		List<String> log = Engine.log();
		assertEquals(List.of("init 800 480", "opengl_hosed"), log.subList(1, 3));
		assertEquals(List.of("low_memory 1", "touch 1 10.0 20.0 0", "touch 2 11.0 21.0 0", "touch 1 50.0 60.0 1",
				"touch 3 12.0 22.0 0", "touch 2 51.0 61.0 1", "touch 0 13.0 23.0 0", "accelerate -0.98 -0.00 0.20", "pulse", "pulse"),
				log.subList(before, log.size()));
	}
}
