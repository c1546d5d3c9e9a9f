/*
 * Checks the settings screen end to end: one test finds the settings activity the wallpaper's
 * meta-data names, changes two preferences through it and sees the running engine's next frames
 * follow; the other checks that the screen's first row is a mypreference showing the logo.
 */
package com.lorvenex.raven;

import static com.lorvenex.raven.host.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class settingsTest {
	@Test
	public void achangeonthescreenreachestherunningwallpaper() throws Exception {
		host h = new host();
		h.engine.onVisibilityChanged(true);
		// Three default frames first, so the later change is seen against the usual layers.
		assertEquals(ravenTest.LAYERS, names(h.frames(3).get(0)));
		// the picker's settings button opens the activity that the wallpaper's meta-data names
		ResolveInfo wallpaper = h.service.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		String name = new WallpaperInfo(h.service, wallpaper).getSettingsActivity();
		// setup() takes the activity through create, start and resume, so its preferences exist
		// before they are changed.
		PreferenceActivity s = Robolectric.buildActivity(Class.forName(name).asSubclass(PreferenceActivity.class)).setup().get();
		((ListPreference) s.findPreference("listPref2")).setValue("2");
		((CheckBoxPreference) s.findPreference("rope")).setChecked(false);
		// Both changes show in the next three frames: bg2 at the bottom, and no img5 once rope is
		// off.
		for (String f : h.frames(3)) {
			assertEquals("bg2", names(f).get(0));
			assertFalse(names(f).contains("img5"));
		}
	}

	@Test
	public void themypreferencerowshowsitslayout() {
		settings s = Robolectric.buildActivity(settings.class).setup().get();
		ListView list = s.getListView();
		assertEquals(mypreference.class, list.getAdapter().getItem(0).getClass());
		View row = list.getAdapter().getView(0, null, list);
		// The first row's view is itself an ImageView whose drawable came from R.drawable.logo.
		assertEquals(R.drawable.logo, shadowOf(((ImageView) row).getDrawable()).getCreatedFromResId());
	}
}
