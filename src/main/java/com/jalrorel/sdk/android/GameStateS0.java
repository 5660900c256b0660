/*
 * Static state shared by Main's game loop, the key path through EventHandlerS0 and GameCanvasS0's
 * drawing on the UI thread, which is why every field is volatile. init resets the state, error
 * text, tick count and pause flag, but leaves the fonts and lastKey alone. PreloaderS0.load sets
 * the fonts and shutdown drops them.
 */
package com.jalrorel.sdk.android;

/**
 * State of the s0 game. Its content (what each state shows, what keys do) is not part of this
 * project: this class keeps the state, counts frames and records the events it gets.
 */
public final class GameStateS0 {
	public static final int STATE_START = 0;
	/** Main's loop switches to this state, with errorText, when a frame throws. */
	public static final int STATE_ERROR = 100;

	public static volatile int state;
	public static volatile String errorText;
	public static volatile FontS0 regularFont;
	public static volatile FontS0 highlightFont;
	/** Frames ticked since init. */
	public static volatile int ticks;
	/** Key code of the last key handed in by EventHandlerS0. */
	public static volatile int lastKey;
	/**
	 * Within this class only pause sets it and only init clears it.
	 */
	public static volatile boolean paused;

	private GameStateS0() {
	}

	public static void init() {
		state = STATE_START;
		errorText = null;
		ticks = 0;
		paused = false;
	}

	public static void tick() {
		ticks++;
	}

	public static void pause() {
		paused = true;
	}

	/**
	 * Releases the fonts that PreloaderS0 made, so no messages are drawn after it.
	 */
	public static void shutdown() {
		regularFont = null;
		highlightFont = null;
	}
}
