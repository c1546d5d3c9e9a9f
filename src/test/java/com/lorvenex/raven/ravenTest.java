/*
 * Drives raven's engine through host and checks each behaviour from the drawables and matrices its
 * frames record: the layer order, the cloud band's slide, the heart burst, the lamp's answer to
 * drags and tilt, scroll parallax, stopping while hidden, the burst worker's end on destroy, the
 * frame delay and background preferences, the layer toggles, the falling star and the alternating
 * overlay.
 */
package com.lorvenex.raven;

import static com.lorvenex.raven.host.matrix;
import static com.lorvenex.raven.host.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ravenTest {
	/**
	 * Expected drawables of a default first frame, bottom to top: img4 is drawn three times, and
	 * the top overlay is r1 because the first three frames use it.
	 */
	static final List<String> LAYERS = Arrays.asList("bg", "img5", "img3", "bg3", "s1", "img4", "img4", "img4", "r1");

	/**
	 * Counts from the end of a matrix's numbers: back 1 gives the last and back 2 the one before
	 * it, which the tests read as the vertical and horizontal offsets.
	 */
	static float last(float[] m, int back) {
		return m[m.length - back];
	}

	@Test
	public void drawsthelayersframeafterframe() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		// frames(2) ticks the looper until two new frames exist, so f holds the first two after
		// the engine becomes visible.
		List<String> f = h.frames(2);
		assertEquals(LAYERS, names(f.get(0)));
		// the cloud band slides right by 3 reference pixels a frame
		assertEquals(3f, last(matrix(f.get(1), "img4"), 2) - last(matrix(f.get(0), "img4"), 2), 0.01f);
	}

	@Test
	public void heartburstfadesinbehindtheforegroundwhiletheeyelights() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		List<String> f = h.frames(30);
		// Frames 0 to 19 carry no burst; it first appears in frame 20, where its matrix is taken.
		for (int i = 0; i < 20; i++) assertFalse(names(f.get(i)).contains("a3"));
		float[] at = matrix(f.get(20), "a3");
		for (int i = 20; i < 25; i++) {
			List<String> n = names(f.get(i));
			assertEquals(Arrays.asList("bg", "a3"), n.subList(0, 2));
			// a3's last draw comes right before img5, so the burst sits between the background and
			// the foreground.
			assertEquals(n.lastIndexOf("a3") + 1, n.indexOf("img5"));
			// Every burst frame uses the same matrix, so the burst does not move while it plays.
			assertTrue(Arrays.equals(at, matrix(f.get(i), "a3")));
			// the burst's last step ends it before the foreground, unless it repeats at once
			if (i < 24) assertEquals("img2", n.get(3));
		}
		// the burst lies around a random point in the top third of the 480x800 surface
		assertTrue(at[0] >= -40 && at[0] < 440 && at[1] >= -40 && at[1] < 226);
	}

	@Test
	public void adragswingsthelamptowardthetouchedsideandholdsoffthesensor() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		h.frames(25);
		// A move at x 400 lies right of the midline, and img5's first matrix number is read as the
		// lamp's swing.
		h.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 400, 300, 0));
		h.frames(1);
		h.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 300, 0));
		// The tilt right after lifting the finger must not override the swing: the next five
		// frames keep raising that number.
		h.tilt(-4);
		List<String> f = h.frames(5);
		for (int i = 1; i < 5; i++) assertTrue(matrix(f.get(i), "img5")[0] > matrix(f.get(i - 1), "img5")[0]);
		assertTrue(matrix(f.get(4), "img5")[0] > 5f);
		// left of the lean-shifted midline (140 at gravx 4) the lamp swings the other way
		h.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 300, 0));
		f = h.frames(10);
		assertTrue(matrix(f.get(9), "img5")[0] < -5f);
	}

	@Test
	public void tiltleansthelamp() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		h.frames(20);
		h.tilt(-3);
		List<String> f = h.frames(15);
		// After a tilt of -3 and 15 frames, the lamp's first matrix number has fallen below -10.
		assertTrue(matrix(f.get(14), "img5")[0] < -10f);
	}

	@Test
	public void scrollmovesthelayersatthreerates() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		String before = h.frames(5).get(4);
		// Half a page scrolled with xPixels -240: bg moves the full -240, bg3 half of it (-120),
		// and img3 and s1 an eighth (-30).
		h.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		String after = h.frames(1).get(0);
		assertEquals(-240f, last(matrix(after, "bg"), 2) - last(matrix(before, "bg"), 2), 0.01f);
		assertEquals(-120f, last(matrix(after, "bg3"), 2) - last(matrix(before, "bg3"), 2), 0.01f);
		assertEquals(-30f, last(matrix(after, "img3"), 2) - last(matrix(before, "img3"), 2), 0.01f);
		assertEquals(-30f, last(matrix(after, "s1"), 2) - last(matrix(before, "s1"), 2), 0.01f);
	}

	@Test
	public void hiddenstopstheticksandthesensor() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		h.frames(3);
		assertFalse(shadowOf(h.sensors).getListeners().isEmpty());
		h.engine.onVisibilityChanged(false);
		// After hiding, a further second of ticks must add no frame and leave no sensor listener;
		// showing again brings the listener back.
		int drawn = h.frames().size();
		h.tick(1000);
		assertEquals(drawn, h.frames().size());
		assertTrue(shadowOf(h.sensors).getListeners().isEmpty());
		h.engine.onVisibilityChanged(true);
		h.frames(3);
		assertFalse(shadowOf(h.sensors).getListeners().isEmpty());
	}

	@Test
	public void destroyendsthewaitingburstworker() throws InterruptedException {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		h.frames(22);
		h.engine.onVisibilityChanged(false);
		// After 22 frames the burst, begun at frame 20, has exactly one worker thread in tmap,
		// still there after hiding.
		Map<Thread, Integer> tmap = ReflectionHelpers.getField(h.engine, "tmap");
		Thread[] workers = tmap.keySet().toArray(new Thread[0]);
		assertEquals(1, workers.length);
		// onDestroy must let that worker end; each join waits at most 5 seconds before the thread
		// is checked.
		h.engine.onDestroy();
		for (Thread t : workers) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void fastticksneverstoptheframes() {
		host h = new host();
		// listPref3 "3" gives the shortest delay, 50 ms, and 300 frames must still keep coming.
		h.prefs().edit().putString("listPref3", "3").commit();
		h.engine.onVisibilityChanged(true);
		h.frames(300);
	}

	@Test
	public void framedelayfollowslistpref3() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		h.frames(1);
		ShadowLooper l = shadowOf(Looper.getMainLooper());
		// Each value pairs with a delay: "1" 100 ms, "2" 66, "3" 50, and the unparseable "x" also
		// 50.
		String[] pref = {"1", "2", "3", "x"};
		long[] delay = {100, 66, 50, 50};
		for (int i = 0; i < pref.length; i++) {
			h.prefs().edit().putString("listPref3", pref[i]).commit();
			// The delay is the gap between the next scheduled tick before and after one frame
			// runs; waitdrawn lets that frame finish first.
			long t = l.getNextScheduledTaskTime().toMillis();
			l.runToNextTask();
			h.waitdrawn();
			assertEquals(delay[i], l.getNextScheduledTaskTime().toMillis() - t);
		}
	}

	@Test
	public void listpref2picksthebackground() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		h.prefs().edit().putString("listPref2", "2").commit();
		assertEquals("bg2", names(h.frames(1).get(0)).get(0));
		// neither "1" nor "2": only the black clear lies under the foreground
		h.prefs().edit().putString("listPref2", "3").commit();
		assertEquals("img5", names(h.frames(1).get(0)).get(0));
		h.prefs().edit().putString("listPref2", "1").commit();
		assertEquals("bg", names(h.frames(1).get(0)).get(0));
	}

	@Test
	public void togglesturnlayersoff() {
		host h = new host();
		// With stars, hearts, drak, clouds and rope off, every frame, even past frame 20 where the
		// burst would start, draws only bg, img3 and bg3.
		h.prefs().edit().putBoolean("showstars", false).putBoolean("showhearts", false)
				.putBoolean("drak", false).putBoolean("clouds", false).putBoolean("rope", false).commit();
		h.engine.onVisibilityChanged(true);
		for (String f : h.frames(25)) assertEquals(Arrays.asList("bg", "img3", "bg3"), names(f));
	}

	@Test
	public void stargrowsfortwentyframesthenfalls() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		List<String> f = h.frames(24);
		// The star's first matrix number, read as its scale, grows over frames 0 to 19 and stays
		// under 0.8.
		for (int i = 1; i < 20; i++) assertTrue(matrix(f.get(i), "s1")[0] > matrix(f.get(i - 1), "s1")[0]);
		assertTrue(matrix(f.get(19), "s1")[0] < 0.8f);
		// From frame 20 the scale holds at 0.8 and the last number rises 3 a frame from 390, e.g.
		// 396 at frame 22.
		for (int i = 20; i < 24; i++) {
			assertEquals(0.8f, matrix(f.get(i), "s1")[0], 0.0001f);
			assertEquals(390f + 3 * (i - 20), last(matrix(f.get(i), "s1"), 1), 0.01f);
		}
	}

	@Test
	public void overlayalternatesr1andr2everythreeframes() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		List<String> f = h.frames(12);
		for (int i = 0; i < 12; i++) {
			List<String> n = names(f.get(i));
			// i % 6 < 3 picks r1 for frames 0-2 and 6-8, and r2 for 3-5 and 9-11.
			assertEquals(i % 6 < 3 ? "r1" : "r2", n.get(n.size() - 1));
		}
	}
}
