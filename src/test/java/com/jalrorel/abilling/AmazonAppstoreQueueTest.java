/*
 * Tests AmazonAppstoreQueue under Robolectric with the app running: products saved per user and
 * handed out once, and request lookups that consume their entry. A restart is imitated by building
 * a new queue for the same user and setting its callback.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrorel.sdk.android.RunningApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonAppstoreQueueTest {
	@Rule
	public final RunningApp app = new RunningApp();

	/** A new queue, as after a restart, with what the callback gets. */
	private static List<String> deliver(String userId) {
		AmazonAppstoreQueue queue = new AmazonAppstoreQueue();
		queue.init(userId);
		List<String> delivered = new ArrayList<String>();
		// The list is returned right after setCallback, so the tests rely on the callback running
		// inside that call. Each entry reads "requestId resultCode state".
		queue.setCallback((requestId, resultCode, purchaseReqState) -> delivered.add(requestId + " " + resultCode + " " + purchaseReqState));
		return delivered;
	}

	@Test
	public void productsAreQueuedOnceSavedAndDeliveredToTheirUserOnly() {
		AmazonAppstoreQueue ann = new AmazonAppstoreQueue();
		ann.init("ann");
		ann.addProduct("r1", 1, 2);
		// The same request added twice is delivered only once.
		ann.addProduct("r1", 1, 2);
		AmazonAppstoreQueue bob = new AmazonAppstoreQueue();
		bob.init("bob");
		bob.addProduct("r2", 3, 4);

		assertEquals(List.of("r1 1 2"), deliver("ann"));
		// A second delivery finds nothing, so delivering removes the products from storage.
		assertEquals(List.of(), deliver("ann"));
		// bob's product is kept apart from ann's and reaches only bob.
		assertEquals(List.of("r2 3 4"), deliver("bob"));
	}

	@Test
	public void aLookupRemovesTheRequest() {
		AmazonAppstoreQueue queue = new AmazonAppstoreQueue();
		queue.init("ann");
		queue.addRequest("r1", "sku.gold");
		// An unknown id gives null and leaves r1 in place.
		assertNull(queue.lookupRequest("r2"));
		assertEquals("sku.gold", queue.lookupRequest("r1"));
		// The previous lookup already removed r1.
		assertNull(queue.lookupRequest("r1"));
	}
}
