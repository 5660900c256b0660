/*
 * Lays text out by greedy character wrapping with one Paint and draws the lines top-down inside a
 * box. wrappedHeight and drawText share wrap, so the reported height matches the lines drawText
 * works through when nothing is cut off. PreloaderS0 creates the fonts and GameCanvasS0 draws with
 * them.
 */
package com.jalrorel.sdk.android;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures and draws text in one colour with Android's default typeface.
 */
public final class FontS0 {
	/** Anchor of a box's top-left corner, the one Main passes. */
	public static final int TOP_LEFT = 20;

	/**
	 * Anti-aliasing smooths glyph edges. Colour, typeface and size are fixed once by the
	 * constructor.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FontS0(int color, float textSize) {
		paint.setColor(color);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(textSize);
	}

	public int getHeight() {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// ascent is negative, so this is the full line height. For example, ascent -15 and descent
		// 4 give 19 pixels.
		return fm.descent - fm.ascent;
	}

	public int stringWidth(String text) {
		// Rounded up, so a width of 40.2 pixels becomes 41 and a box sized from it does not clip
		// the last glyph.
		return (int) Math.ceil(paint.measureText(text));
	}

	/**
	 * Height that drawText needs for text from offset on, wrapped to width; the position and
	 * anchor do not change it.
	 */
	public int wrappedHeight(String text, int x, int y, int width, int offset, int anchor) {
		// Empty remaining text still counts as one line, because wrap always returns at least one
		// entry.
		return wrap(text.substring(offset), width).size() * getHeight();
	}

	/**
	 * Draws text from offset on, wrapped into the box whose top-left corner is (x, y) (anchor
	 * TOP_LEFT); lines below the box's height are left out.
	 */
	public void drawText(DrawContext g, String text, int offset, int x, int y, int width, int height, int anchor) {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int lineHeight = fm.descent - fm.ascent;
		int top = y;
		for (String line : wrap(text.substring(offset), width)) {
			// Only whole lines are drawn. With y 0, height 50 and a lineHeight of 19, lines at
			// tops 0 and 19 are drawn, and the line at 38 is dropped because 57 exceeds 50.
			if (top + lineHeight > y + height) {
				break;
			}
			// Canvas.drawText takes a baseline; subtracting the negative ascent puts the tops of
			// the glyphs at top.
			g.canvas.drawText(line, x, top - fm.ascent, paint);
			top += lineHeight;
		}
	}

	/**
	 * Splits text into lines no wider than width, each with at least one character unless text
	 * is empty.
	 */
	private List<String> wrap(String text, int width) {
		List<String> lines = new ArrayList<String>();
		int start = 0;
		// do-while, so empty text yields one empty line instead of none.
		do {
			// Starting one character past start means a single character wider than width still
			// forms a line, so the loop always advances.
			int end = Math.min(start + 1, text.length());
			// Measuring start to end+1 tests whether the next character still fits. With 8-pixel
			// characters and a width of 20, each line gets two characters, because three measure
			// 24.
			while (end < text.length() && paint.measureText(text, start, end + 1) <= width) {
				end++;
			}
			lines.add(text.substring(start, end));
			start = end;
		} while (start < text.length());
		return lines;
	}
}
