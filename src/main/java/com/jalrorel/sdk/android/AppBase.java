/*
 * Gives each game the current HCApplication and a ScreenManager bound to it, both taken when the
 * game object is built. A game can therefore only be constructed after HCApplication.onCreate has
 * stored its instance. HCApplication calls the abstract hooks, and notifyFinished is the game's
 * route back to it.
 */
package com.jalrorel.sdk.android;

/**
 * A game that HCApplication runs: it is created in the activity's onCreate, started on its first
 * resume, paused on pause and destroyed on destroy.
 */
public abstract class AppBase {
	final HCApplication activity = HCApplication.getInstance();
	final ScreenManager screens = new ScreenManager(activity);

	protected abstract void startGame();

	protected abstract void pauseGame();

	protected abstract void destroyGame(boolean unconditional);

	public abstract void onKeyInput(KeyInput key);

	public abstract void onSdkEvent(SdkEvent event);

	/**
	 * Tells the host that the game has ended; the activity then finishes.
	 */
	public final void notifyFinished() {
		// gameFinished posts its work to the UI thread, so this may be called from the game's own
		// thread.
		activity.gameFinished();
	}
}
