/*
 * Draws 2000 values from each of Main's random helpers, using a Random seeded with 1, and compares
 * the set of values seen. The set shows that both ends of each range are reached and that nothing
 * falls outside it.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.assertEquals;

import com.jalrorel.game.majesty_ne.s0.Main;

import java.util.Random;
import java.util.TreeSet;
import java.util.function.IntSupplier;

import org.junit.Test;

/** Main's random rules: each range is hit whole and never left. */
public class MainRulesTest {
	private static TreeSet<Integer> draws(IntSupplier draw) {
		Main.random = new Random(1);
		TreeSet<Integer> seen = new TreeSet<Integer>();
		for (int i = 0; i < 2000; i++) {
			seen.add(draw.getAsInt());
		}
		return seen;
	}

	@Test
	public void randomRanges() {
		// randomInRange(3, 5) includes both bounds, randomNonNegative(5) gives 0 to 4, and
		// randomSigned(5) gives -4 to 4, so the bound is exclusive on both sides.
		assertEquals("[3, 4, 5]", draws(() -> Main.randomInRange(3, 5)).toString());
		assertEquals("[0, 1, 2, 3, 4]", draws(() -> Main.randomNonNegative(5)).toString());
		assertEquals("[-4, -3, -2, -1, 0, 1, 2, 3, 4]", draws(() -> Main.randomSigned(5)).toString());
	}

	@Test(expected = ArithmeticException.class)
	public void anEmptyRangeThrows() {
		Main.random = new Random(1);
		Main.randomInRange(5, 4);
	}
}
