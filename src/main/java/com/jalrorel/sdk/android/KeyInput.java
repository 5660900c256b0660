/*
 * Immutable; keyCode holds the key code that HCApplication.onKeyDown received.
 */
package com.jalrorel.sdk.android;

/**
 * A key press handed to the game.
 */
public final class KeyInput {
	public final int keyCode;

	public KeyInput(int keyCode) {
		this.keyCode = keyCode;
	}
}
