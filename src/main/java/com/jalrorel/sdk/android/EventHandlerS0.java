/*
 * Passes the key that HCApplication.onKeyDown left in pendingKey on to GameStateS0.lastKey.
 */
package com.jalrorel.sdk.android;

/**
 * Hands events to the s0 game state.
 */
public final class EventHandlerS0 {
	/** Left here by the host before it calls the game's onKeyInput. */
	static volatile KeyInput pendingKey;

	private EventHandlerS0() {
	}

	public static void handleKeyInput() {
		// Reading and then clearing hands each key on once. A later call with no new key leaves
		// lastKey as it was.
		KeyInput key = pendingKey;
		pendingKey = null;
		if (key != null) {
			GameStateS0.lastKey = key.keyCode;
		}
	}

	/** This build sends no SDK events, so there is nothing to hand on. */
	public static void handleSdkEvent() {
	}
}
