/*
 * Tests the s0 game as HCApplication runs it. The RunningApp rule starts and ends the activity
 * around each test, and the Before method waits for three ticks and empties Main's message list.
 * Frames are drawn by calling Main.loop.draw on a fresh bitmap canvas. Robolectric's ShadowCanvas
 * records each drawText call with its text, position and paint, and the tests index these records
 * in draw order. Game state lives in static fields of GameStateS0, GameCanvasS0 and Main, so the
 * tests set those fields directly.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.jalrorel.game.majesty_ne.s0.Main;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/** The s0 game, started by HCApplication; frames are drawn on a recording canvas. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Rule
	public final RunningApp app = new RunningApp();

	@Before
	public void startGame() throws Exception {
		AppRun.runUntil(() -> GameStateS0.ticks >= 3);
		// Clears any messages already queued, so the draw indexes used below count only the test's
		// own messages.
		Main.clearMessages();
	}

	@Test
	public void loopTicksAndDestroyEndsItClearsTheScreenAndFinishes() throws Exception {
		ViewGroup content = app.controller.get().findViewById(android.R.id.content);
		assertSame(Main.loop, content.getChildAt(0));
		assertEquals(content.getWidth(), GameCanvasS0.width);
		int ticks = GameStateS0.ticks;
		// ticks is copied into a local so the lambda compares against the starting count.
		AppRun.runUntil(() -> GameStateS0.ticks > ticks + 2);
		// A frame lasting at least 40 ms caps the rate at 1000 / 40 = 25 fps, and a positive value
		// shows that frames were timed at all.
		assertTrue("frames last 40 ms at least: " + GameCanvasS0.fps, GameCanvasS0.fps > 0 && GameCanvasS0.fps <= 25);

		AppRun.end(app.controller);
		assertFalse(Main.running);
		// Ending the app removes the game view from the content, and the tick count must stay
		// still through 200 ms of looper time afterwards, which shows the loop has really stopped.
		assertEquals(0, content.getChildCount());
		int ended = GameStateS0.ticks;
		AppRun.runFor(200);
		assertEquals(ended, GameStateS0.ticks);
	}

	@Test
	public void messagesAreDrawnBottomUpAndTheNewestIsRevealedPerFrame() {
		Main.pushMessage("old", false);
		Main.pushMessage("new", true);
		ShadowCanvas frame = drawFrame();
		assertEquals(5, frame.getTextHistoryCount());
		// The message pushed with true is revealed one character per frame: this frame shows "n",
		// the next two show "ne" and "new", and after that it stays whole. The newest line here is
		// yellow and the older one white.
		assertText(frame, 0, "n", LayoutS0.marginX, Color.YELLOW);
		assertText(frame, 1, "old", LayoutS0.marginX, Color.WHITE);
		int lineHeight = GameStateS0.regularFont.getHeight();
		// Lines stack upward from the newest, with the older line exactly one font height above
		// it.
		assertEquals(lineHeight, frame.getDrawnTextEvent(0).y - frame.getDrawnTextEvent(1).y, 0);
		assertEquals("ne", drawFrame().getDrawnTextEvent(0).text);
		assertEquals("new", drawFrame().getDrawnTextEvent(0).text);
		assertEquals("new", drawFrame().getDrawnTextEvent(0).text);
		float bottom = drawFrame().getDrawnTextEvent(0).y;

		GameStateS0.state = 22;
		// State 22 shifts the text right by indentX and up by offsetY compared with the plain
		// frame; the states in the loop below draw no text at all.
		ShadowCanvas menu = drawFrame();
		assertText(menu, 0, "new", LayoutS0.indentX + LayoutS0.marginX, Color.YELLOW);
		assertEquals(bottom - LayoutS0.offsetY, menu.getDrawnTextEvent(0).y, 0);
		for (int hidden : new int[] { 11, 12, 13, 21, 28, 29 }) {
			GameStateS0.state = hidden;
			assertEquals(0, drawFrame().getTextHistoryCount());
		}

		GameStateS0.state = GameStateS0.STATE_START;
		Main.clearMessages();
		// After clearing, the first two draws are still made, as empty white strings at the left
		// margin.
		ShadowCanvas cleared = drawFrame();
		assertText(cleared, 0, "", LayoutS0.marginX, Color.WHITE);
		assertText(cleared, 1, "", LayoutS0.marginX, Color.WHITE);
	}

	@Test
	public void aLineWiderThanTheScreenWrapsAndTakesItsWrappedHeight() {
		// The string has as many chars as the screen has pixels of width, so any glyph at least
		// one pixel wide makes it overflow and wrap.
		String longLine = new String(new char[GameCanvasS0.width]).replace('\0', 'w');
		Main.pushMessage(longLine, false);
		Main.pushMessage("x", false);
		ShadowCanvas frame = drawFrame();
		float newest = frame.getDrawnTextEvent(0).y;
		int lineHeight = GameStateS0.regularFont.getHeight();
		ShadowCanvas.TextHistoryEvent first = frame.getDrawnTextEvent(1);
		ShadowCanvas.TextHistoryEvent second = frame.getDrawnTextEvent(2);
		// The long line is drawn in two parts: the first sits two line heights above the newest
		// line, and the second one height below the first. Joined, the parts give back the whole
		// string.
		assertEquals(newest - 2 * lineHeight, first.y, 0);
		assertEquals(first.y + lineHeight, second.y, 0);
		assertEquals(longLine, first.text + second.text);
	}

	@Test
	public void anExceptionInAFrameSwitchesToState100AndShowsItsText() throws Exception {
		GameCanvasS0 screen = Main.loop;
		// Nulling Main.loop makes the game's next frame throw a NullPointerException, which the
		// game is expected to catch by switching to STATE_ERROR and keeping the exception text in
		// errorText. The view is restored before the error frame is drawn.
		Main.loop = null;
		AppRun.runUntil(() -> GameStateS0.state == GameStateS0.STATE_ERROR);
		Main.loop = screen;
		assertTrue(GameStateS0.errorText.startsWith("java.lang.NullPointerException"));
		assertEquals(GameStateS0.errorText, drawFrame().getDrawnTextEvent(0).text);
	}

	@Test
	public void keysAndPauseReachTheGameState() {
		// A key sent through the activity must land in lastKey, and pausing the activity on its
		// own must set paused; the rule's after method then ends the app, which is still running.
		app.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		assertEquals(KeyEvent.KEYCODE_5, GameStateS0.lastKey);
		assertFalse(GameStateS0.paused);
		app.controller.pause();
		assertTrue(GameStateS0.paused);
	}

	private static ShadowCanvas drawFrame() {
		// Each call draws on a new bitmap the size of the game screen, so the returned history
		// holds only that frame's text; every call also advances the reveal of the newest message,
		// which the repeated calls above rely on.
		Canvas canvas = new Canvas(Bitmap.createBitmap(GameCanvasS0.width, GameCanvasS0.height, Bitmap.Config.ARGB_8888));
		Main.loop.draw(canvas);
		return shadowOf(canvas);
	}

	private static void assertText(ShadowCanvas frame, int index, String text, int x, int color) {
		ShadowCanvas.TextHistoryEvent event = frame.getDrawnTextEvent(index);
		assertEquals(text, event.text);
		// The x position is compared exactly, with a delta of 0.
		assertEquals(x, event.x, 0);
		assertEquals(color, event.paint.getColor());
	}
}
