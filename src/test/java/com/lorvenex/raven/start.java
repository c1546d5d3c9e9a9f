package com.lorvenex.raven;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the wallpaper as Android would, with Robolectric as the host: binds raven, shows its
 * engine on a 480x800 surface and prints what each of its first 30 frames drew; then opens the
 * settings screen and prints its preferences with their stored values.
 * Run: mvn -q test -Dtest=start
 */
@RunWith(RobolectricTestRunner.class)
public class start {
	@Test
	public void run() {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		List<String> frames = h.frames(30);
		for (int i = 0; i < frames.size(); i++) System.out.println("== frame " + (i + 1) + "\n" + frames.get(i));
		PreferenceScreen screen = Robolectric.buildActivity(settings.class).setup().get().getPreferenceScreen();
		System.out.println("== settings: " + screen.getTitle());
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			String key = p.getKey();
			System.out.println(key == null ? p.getClass().getSimpleName()
					: key + " (" + p.getTitle() + ") = " + h.prefs().getAll().get(key));
		}
	}
}
