/*
 * Keeps two pieces of purchase bookkeeping and persists both to a private app file so they survive
 * restarts: a map from request id to SKU, and a list of purchase results waiting to be delivered.
 * init sets the current user and reloads the file. addRequest and lookupRequest pair an outgoing
 * request with its SKU, and a lookup consumes the entry. addProduct queues a result, and
 * invokeCallback hands the current user's queued results to the registered Callback and then drops
 * them. save writes the product list and then the request map, and load reads them back in that
 * same order.
 */
package com.jalrorel.abilling;

import android.content.Context;
import android.util.Log;

import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class AmazonAppstoreQueue {

	private static final String RMS_NAME = "lonpntl";
	/**
	 * Keyed by request id and guarded by locking the table itself, as save and load also do.
	 */
	private Hashtable<String, String> requests = new Hashtable<String, String>();
	/**
	 * Results not yet delivered; addProduct keeps out entries equal to one already queued, as
	 * judged by Product.equals.
	 */
	private Vector<Product> products = new Vector<Product>();
	private Callback callback;
	/**
	 * Set by init; it stamps every new product and decides which queued products invokeCallback
	 * delivers.
	 */
	private String userId;

	public interface Callback {
		void onPurchaseResponse(String requestId, int resultCode, int purchaseReqState);
	}

	/**
	 * Should run before addProduct so that new products carry the user id that invokeCallback
	 * compares against; load appends to whatever is already queued.
	 */
	public void init(String userId) {
		this.userId = userId;
		load();
	}

	public void addRequest(String requestId, String sku) {
		Log.d("AmazonAppstoreQueue", "addRequest(): " + requestId + ", " + sku);
		synchronized (requests) {
			requests.put(requestId, sku);
		}
	}

	/**
	 * A found SKU is removed, so a second lookup for the same id returns null; an unknown id
	 * returns null and changes nothing.
	 */
	public String lookupRequest(String requestId) {
		String sku;
		synchronized (requests) {
			sku = requests.get(requestId);
			Log.d("AmazonAppstoreQueue", "lookupRequest(): " + requestId + ", " + sku);
			if (sku != null)
				requests.remove(requestId);
		}
		return sku;
	}

	public void addProduct(String requestId, int resultCode, int purchaseReqState) {
		Log.d("AmazonAppstoreQueue", "addProduct(): " + requestId + ", " + userId + ", " + resultCode + ", " + purchaseReqState);
		// The constructor puts resultCode into state and purchaseReqState into res, and
		// invokeCallback later passes them back in that order.
		Product p = new Product(requestId, userId, resultCode, purchaseReqState);
		synchronized (products) {
			// The file is rewritten only when something new is queued; a result matching a queued
			// one in all four fields is only logged.
			if (products.contains(p) == false) {
				products.addElement(p);
				save();
			} else {
				Log.d("AmazonAppstoreQueue", "dublicate: " + requestId + ", " + userId + ", " + resultCode + ", " + purchaseReqState);
			}
		}
	}

	public void setCallback(Callback callback) {
		Log.d("AmazonAppstoreQueue", "setCallback()");
		this.callback = callback;
		// Registering flushes at once anything already queued, including results restored by load
		// before any callback existed.
		invokeCallback();
	}

	public void invokeCallback() {
		Log.d("AmazonAppstoreQueue", "invokeCallback()");
		if (callback == null) {
			Log.d("AmazonAppstoreQueue", "invokeCallback(): callback is NULL!");
		} else {
			// Delivered items are collected and removed after the loop, because removing from the
			// Vector while its iterator is running would break the iteration.
			Vector<Product> invoke = new Vector<Product>();
			synchronized (products) {
				Iterator<Product> it = products.iterator();
				while (it.hasNext()) {
					Product p = it.next();
					// Results stamped with another user id stay queued until init sets that user
					// again.
					if (p.userId.equals(userId)) {
						Log.d("AmazonAppstoreQueue", "invokeCallback(): invoke = " + p.id + "," + p.state + ", " + p.res);
						callback.onPurchaseResponse(p.id, p.state, p.res);
						invoke.add(p);
					}
				}
				products.removeAll(invoke);
				// Saving after the removal keeps delivered results from being replayed after a
				// restart.
				save();
			}
		}
	}

	/**
	 * File layout: an int count, then each product as two UTF strings and two ints, then an int
	 * count of UTF request id and SKU pairs. Each call rewrites the whole file, and any error is
	 * printed and swallowed.
	 */
	public void save() {
		Log.d("AmazonAppstoreQueue", "save(): products.size() = " + products.size() + ", requests.size() = " + requests.size());
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		FileOutputStream fos = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			synchronized (products) {
				dos.writeInt(products.size());
				Iterator<Product> it = products.iterator();
				while (it.hasNext()) {
					Product p = it.next();
					p.save(dos);
				}
			}

			synchronized (requests) {
				dos.writeInt(requests.size());
				Iterator<String> it = requests.keySet().iterator();
				while (it.hasNext()) {
					String requestId = it.next();
					String sku = requests.get(requestId);
					dos.writeUTF(requestId);
					dos.writeUTF(sku);
				}
			}

			// Everything is serialized in memory first, so the file is opened only after
			// serialization has completed.
			byte[] data = baos.toByteArray();
			fos = Game.getActivity().openFileOutput(RMS_NAME, Context.MODE_PRIVATE);
			fos.write(data);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Each close has its own try because any stream can still be null if an earlier step
			// threw.
			try {
				dos.close();
			} catch (Exception ex) {
			}
			try {
				baos.close();
			} catch (Exception ex) {
			}
			try {
				fos.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * A missing or truncated file lands in the catch, and entries read before the failure stay
	 * loaded.
	 */
	public void load() {
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			fis = Game.getActivity().openFileInput(RMS_NAME);
			dis = new DataInputStream(fis);

			int size = dis.readInt();
			Log.d("AmazonAppstoreQueue", "load(): products.size() = " + size);
			synchronized (products) {
				for (int i = 0; i < size; i++) {
					Product p = new Product();
					p.load(dis);
					products.add(p);
				}
			}

			size = dis.readInt();
			Log.d("AmazonAppstoreQueue", "load(): requests.size() = " + size);
			synchronized (requests) {
				for (int i = 0; i < size; i++) {
					String requestId = dis.readUTF();
					String sku = dis.readUTF();
					Log.d("AmazonAppstoreQueue", "load(): key = " + requestId + ", value = " + sku);

					requests.put(requestId, sku);
				}
			}
		} catch (Exception ex) {
			Log.d("AmazonAppstoreQueue", "NO RECORDS");
		} finally {
			try {
				dis.close();
			} catch (Exception ex) {
			}
			try {
				fis.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * equals compares all four fields, and Vector.contains and removeAll both rely on that
	 * comparison.
	 */
	private class Product {

		public String id = null;
		public String userId = null;
		public int state = 0;
		public int res = 0;

		public Product() {
		}

		public Product(String id, String userId, int state, int res) {
			this.id = id;
			this.state = state;
			this.res = res;
			this.userId = userId;
		}

		public void save(DataOutputStream dos) throws IOException {
			Log.d("AmazonAppstoreQueue", "Product.save(): " + id + ", " + state + ", " + res);
			dos.writeUTF(id);
			dos.writeUTF(userId);
			dos.writeInt(state);
			dos.writeInt(res);
		}

		public void load(DataInputStream dis) throws IOException {
			// Fields are read in exactly the order save writes them.
			id = dis.readUTF();
			userId = dis.readUTF();
			state = dis.readInt();
			res = dis.readInt();
			Log.d("AmazonAppstoreQueue", "Product.load(): " + id + ", " + state + ", " + res);
		}

		@Override
		public boolean equals(Object obj) {
			boolean res = false;
			if (obj instanceof Product) {
				Product p = (Product) obj;
				res = (this.id.equals(p.id) && this.state == p.state && this.res == p.res && this.userId.equals(p.userId));
			}
			return res;
		}
	}
};
