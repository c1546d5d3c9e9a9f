/*
 * A preference row that builds its view by inflating the my_preference layout rather than the
 * default preference layout; gomarket is an empty public hook.
 */
package com.lorvenex.raven;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class mypreference extends Preference {
	public mypreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public mypreference(Context context) {
	    super(context, null);
	}

    @Override
    protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With a null parent, the layout_ attributes on the layout's root are not applied.
		return inflater.inflate(R.layout.my_preference, null);
	}

	public void gomarket() {
	}

}
