/*
 * Ties the Android activity lifecycle to the game and to a static listener list. onCreate stores
 * the instance, registers MainActivityEventListener and builds Main. Each later callback runs
 * super first, then every listener in order, then the matching game hook where there is one. Keys
 * reach the game through EventHandlerS0.pendingKey, and the game ends the activity through
 * gameFinished, which runs on the UI thread.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.jalrorel.game.majesty_ne.s0.Main;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher activity: runs the registered listeners and the game.
 */
public class HCApplication extends Activity {
	/**
	 * Assigned only in onCreate, so it names the most recently created activity.
	 */
	private static HCApplication instance;
	/** Listeners may register others while an event is handed out. */
	private static final List<IActivityEventListener> listeners = new CopyOnWriteArrayList<IActivityEventListener>();
	private AppBase app;
	/**
	 * Held per activity instance, so a recreated activity starts its new game on its own first
	 * resume.
	 */
	private boolean gameStarted;

	public static HCApplication getInstance() {
		return instance;
	}

	public static void addListener(IActivityEventListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before new Main(), because AppBase's field initialisers call getInstance and
		// would otherwise get null or a previous activity.
		instance = this;
		// The list is static and outlives the activity; clearing it drops the listeners an earlier
		// instance registered.
		listeners.clear();
		MainActivityEventListener mainListener = new MainActivityEventListener();
		addListener(mainListener);
		// Only this listener receives onCreate; any listener registered later misses it.
		mainListener.onCreate(savedInstanceState);
		app = new Main();
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (IActivityEventListener l : listeners) {
			l.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (IActivityEventListener l : listeners) {
			l.onResume();
		}
		// startGame runs on the first resume only; later resumes reach only the listeners.
		if (!gameStarted) {
			gameStarted = true;
			app.startGame();
			// Listeners receive start after the game has started.
			for (IActivityEventListener l : listeners) {
				l.start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (IActivityEventListener l : listeners) {
			l.onPause();
		}
		// The game pauses after every listener has had onPause.
		app.pauseGame();
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (IActivityEventListener l : listeners) {
			l.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (IActivityEventListener l : listeners) {
			l.onDestroy();
		}
		// The game is destroyed after every listener has had onDestroy.
		app.destroyGame(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (IActivityEventListener l : listeners) {
			l.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		for (IActivityEventListener l : listeners) {
			l.onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * The game's onKeyInput takes no key, so the key is left where EventHandlerS0 reads it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyInput key = new KeyInput(keyCode);
		// Set before onKeyInput, so EventHandlerS0.handleKeyInput finds this key when the game
		// calls it.
		EventHandlerS0.pendingKey = key;
		app.onKeyInput(key);
		// The key is never consumed here, so the activity's default key handling still applies.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called from the game's thread when its loop has ended.
	 */
	void gameFinished() {
		// The game's thread may not finish the activity directly, so this runs on the UI thread,
		// and listeners receive stop before finish.
		runOnUiThread(new Runnable() {
			public void run() {
				for (IActivityEventListener l : listeners) {
					l.stop();
				}
				finish();
			}
		});
	}
}
