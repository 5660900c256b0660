/*
 * Converts a dp text size into pixels with the display density and stores two fonts in
 * GameStateS0. It needs HCApplication's instance, so it can only run after onCreate.
 */
package com.jalrorel.sdk.android;

import android.graphics.Color;

/**
 * Loads what the s0 game needs before its first frame.
 */
public final class PreloaderS0 {
	/** Text size in dp. */
	private static final int TEXT_SIZE = 16;

	private PreloaderS0() {
	}

	/**
	 * Makes the regular and highlight fonts, both readable on GameCanvasS0's black background.
	 */
	public static void load() {
		// For example, density 2.0 gives 16 × 2 = 32-pixel text, and density 0.75 gives 12.
		float size = TEXT_SIZE * HCApplication.getInstance().getResources().getDisplayMetrics().density;
		GameStateS0.regularFont = new FontS0(Color.WHITE, size);
		GameStateS0.highlightFont = new FontS0(Color.YELLOW, size);
	}
}
