/*
 * Draws the s0 frame in three layers: a black clear, the error text while GameStateS0 is in
 * STATE_ERROR, then Main's messages on top. The size lives in static fields that setup() fills and
 * onSizeChanged keeps current, so code without the view can lay out by it. repaintFrame only
 * queues a redraw.
 */
package com.jalrorel.sdk.android;

import android.graphics.Canvas;
import android.graphics.Color;

import com.jalrorel.game.majesty_ne.s0.Main;

/**
 * The s0 game's screen. Main's loop sets frameTime and fps and asks for a redraw each frame.
 */
public final class GameCanvasS0 extends Screen {
	/**
	 * Static and shared by every instance; zero until setup or the first size change.
	 */
	public static int width;
	public static int height;
	/** Milliseconds the last tick took. */
	public static long frameTime;
	public static long fps;

	public GameCanvasS0() {
		super(HCApplication.getInstance());
	}

	/**
	 * Takes the screen's size; called once the screen is shown.
	 */
	public void setup() {
		width = getWidth();
		height = getHeight();
	}

	/**
	 * The activity handles rotation itself, so the size can change after setup.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
	}

	public void repaintFrame() {
		// postInvalidate may be called off the UI thread; onDraw runs later on the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		DrawContext g = new DrawContext(canvas);
		// Read once into a local, because GameStateS0.shutdown on another thread may null the
		// field during the frame.
		FontS0 font = GameStateS0.regularFont;
		if (GameStateS0.state == GameStateS0.STATE_ERROR && font != null) {
			// The box is inset by marginX on both sides and starts marginX from the top. For
			// example, a 320-pixel screen with marginX 4 gives a 312-pixel-wide box at (4, 4).
			int w = width - 2 * LayoutS0.marginX;
			font.drawText(g, GameStateS0.errorText, 0, LayoutS0.marginX, LayoutS0.marginX, w, height, FontS0.TOP_LEFT);
		}
		// Drawn last, so the messages appear above the error text.
		Main.drawMessages(g);
	}
}
