/*
 * Wraps the Canvas that GameCanvasS0.onDraw receives, so drawing code such as FontS0.drawText
 * takes a single argument for it.
 */
package com.jalrorel.sdk.android;

import android.graphics.Canvas;

/**
 * The canvas a frame is drawn on.
 */
public final class DrawContext {
	public final Canvas canvas;

	public DrawContext(Canvas canvas) {
		this.canvas = canvas;
	}
}
