package com.lorvenex.raven;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for tests and the start example: binds raven, creates its engine, gives
 * it a 480x800 surface (allowing drawing, as the system's attach does) and an accelerometer, and
 * reads what each frame drew on the surface's canvas.
 */
class host {
	static final String FRAME = "draw color -16777216";
	final raven service = Robolectric.setupService(raven.class);
	final raven.myengine engine = (raven.myengine) service.onCreateEngine();
	final SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
	final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	host() {
		shadowOf(sensors).addSensor(acc);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, 480, 800);
		waitdrawn();
	}

	/** Advances the main looper by ms, a step of 10 ms at a time, letting each started frame finish. */
	void tick(long ms) {
		for (long t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			waitdrawn();
		}
	}

	void waitdrawn() {
		long end = System.currentTimeMillis() + 10000;
		while ((Boolean) ReflectionHelpers.getField(engine, "exist")) {
			assertTrue("a frame did not finish", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	/** Every frame drawn so far, each as the lines the canvas recorded for it. */
	List<String> frames() {
		List<String> f = new ArrayList<String>();
		if (engine.c == null) return f;
		String d = shadowOf(engine.c).getDescription();
		for (String s : d.split(FRAME)) {
			if (!s.isEmpty()) f.add(FRAME + s);
		}
		return f;
	}

	/** The accelerometer reports x along the device's X axis. */
	void tilt(float x) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {x, 0, 0}).build());
	}

	SharedPreferences prefs() {
		return service.getSharedPreferences(raven.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The drawables a frame drew, in order. */
	static List<String> names(String frame) {
		List<String> n = new ArrayList<String>();
		Matcher m = Pattern.compile("drawable/(\\w+)").matcher(frame);
		while (m.find()) n.add(m.group(1));
		return n;
	}

	/** The numbers in the matrix that a frame drew the named drawable with (first draw). */
	static float[] matrix(String frame, String name) {
		Matcher l = Pattern.compile("drawable/" + name + " transformed by (.*)").matcher(frame);
		assertTrue(name + " not drawn in " + frame, l.find());
		Matcher m = Pattern.compile("-?[0-9.]+(E-?[0-9]+)?").matcher(l.group(1));
		List<Float> v = new ArrayList<Float>();
		while (m.find()) v.add(Float.parseFloat(m.group()));
		float[] f = new float[v.size()];
		for (int i = 0; i < f.length; i++) f[i] = v.get(i);
		return f;
	}

	/** Ticks until n more frames are drawn and returns those frames. */
	List<String> frames(int n) {
		int from = frames().size();
		long end = System.currentTimeMillis() + 60000;
		while (frames().size() < from + n) {
			assertTrue("the frames stopped", System.currentTimeMillis() < end);
			tick(10);
		}
		return frames().subList(from, from + n);
	}
}
