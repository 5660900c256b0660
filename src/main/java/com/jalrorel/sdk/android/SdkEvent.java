package com.jalrorel.sdk.android;

/**
 * An event from the SDK to the game; this build sends none.
 */
public final class SdkEvent {
}
