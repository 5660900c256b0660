/*
 * A plain View base class, built on any Context, that ScreenManager.setCurrent places in the
 * content frame.
 */
package com.jalrorel.sdk.android;

import android.content.Context;
import android.view.View;

/**
 * A view that ScreenManager shows as the activity's whole content.
 */
public class Screen extends View {
	public Screen(Context context) {
		super(context);
	}
}
