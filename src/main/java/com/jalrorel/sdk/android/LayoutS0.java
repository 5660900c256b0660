/*
 * Public mutable statics, so layout can be retuned at run time; GameCanvasS0 uses marginX for its
 * error text box.
 */
package com.jalrorel.sdk.android;

/**
 * Positions of the s0 message log, in pixels.
 */
public final class LayoutS0 {
	/** Left margin of every line. */
	public static int marginX = 4;
	/** Extra indent while a menu is open. */
	public static int indentX = 24;
	/** How far the lines are lifted while a menu is open. */
	public static int offsetY = 32;

	private LayoutS0() {
	}
}
