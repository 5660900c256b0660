/*
 * Replaces s4eReadString's s4eReadStringHandleFinished under Robolectric, so tests that name this
 * shadow in @Config find every finished text in finished instead of the call going to the native
 * side.
 */
package com.jalrorel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the engine's native side of s4eReadString: records the text handed to it. */
@Implements(s4eReadString.class)
public class ShadowReadString {
	/**
	 * Static, so tests read it without the shadow instance, and a thread-safe list. Tests clear it
	 * themselves.
	 */
	public static final List<String> finished = new CopyOnWriteArrayList<String>();

	@Implementation
	protected void s4eReadStringHandleFinished(String result) {
		finished.add(result);
	}
}
