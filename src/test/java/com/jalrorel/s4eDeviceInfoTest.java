/*
 * Tests s4eDeviceInfo under Robolectric with the app running: the stored device ID and its static
 * cache, network strings from a shadow ConnectivityManager, free space from registered StatFs
 * values, and the manifest, screen and CRC values. Private members are reached by reflection. The
 * ID cache is reset between steps so that reads go back to storage.
 */
package com.jalrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.jalrorel.sdk.android.RunningApp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class s4eDeviceInfoTest {
	@Rule
	public final RunningApp app = new RunningApp();
	private final s4eDeviceInfo info = new s4eDeviceInfo();

	private static void forgetCachedId() throws Exception {
		// set(null, null) works only because cachedDeviceId is static. Clearing it makes the next
		// s4eDeviceGetID read or create the stored ID again.
		Field cached = s4eDeviceInfo.class.getDeclaredField("cachedDeviceId");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	@Test
	public void deviceIdIsMadeOnceStoredAndReadBack() throws Exception {
		String id = info.s4eDeviceGetID();
		assertEquals(36, id.length());
		List<File> files;
		try (Stream<Path> paths = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			files = paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
		}
		// Creating the ID writes exactly one regular file under external storage, which the later
		// steps overwrite and delete.
		assertEquals(1, files.size());
		File stored = files.get(0);

		forgetCachedId();
		assertEquals(id, info.s4eDeviceGetID());
		// The file is rewritten with s4eDeviceInfo's own encoder, so its content has the form the
		// class reads back.
		Files.write(stored.toPath(), s4eDeviceInfo.string2UtfBytes("stored-id", true));
		assertEquals("the cached ID stays", id, info.s4eDeviceGetID());
		forgetCachedId();
		assertEquals("stored-id", info.s4eDeviceGetID());
		// With the file gone and the cache empty, a new ID is made, and it differs from the first
		// one.
		stored.delete();
		forgetCachedId();
		String made = info.s4eDeviceGetID();
		assertEquals(36, made.length());
		assertFalse(made.equals(id));
	}

	@Test
	public void networkInfoAndInternetCheck() {
		ConnectivityManager connectivity = app.controller.get().getSystemService(ConnectivityManager.class);
		// With no active network, the fixed string below is returned and the internet check fails.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("0;2;;-1;", info.s4eDeviceGetNetworkConnectionInfo());
		assertFalse(info.s4eDeviceCheckInternetConnection());

		// A connected, available Wi-Fi network with subtype 3. The expected string takes the type
		// and subtype names from the same NetworkInfo, so it does not depend on how Robolectric
		// names them.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 3, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertEquals("1;1;" + wifi.getTypeName() + ";3;" + wifi.getSubtypeName(), info.s4eDeviceGetNetworkConnectionInfo());
		assertTrue(info.s4eDeviceCheckInternetConnection());
	}

	@Test
	public void freeSpaceIsAvailableBlocksTimesBlockSizeWithoutOverflow() {
		// The arguments are total, free and available blocks; only the available count is expected
		// back.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_500_000, 1_000_000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
		// 1_000_000L keeps the expected value in long. With any BLOCK_SIZE above 2147, the product
		// exceeds Integer.MAX_VALUE, so this checks that the result is not an overflowed int.
		assertEquals(1_000_000L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(false));
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, info.s4eDeviceGetFreeSpace(true));
	}

	/** Private, as the native side calls it. */
	private String manifestParameter(String name) throws Exception {
		Method m = s4eDeviceInfo.class.getDeclaredMethod("s4eDeviceGetManifestParamater", String.class);
		m.setAccessible(true);
		return (String) m.invoke(info, name);
	}

	@Test
	public void manifestMetaDataScreenSizeAndCrc() throws Exception {
		// The manifest's hcsdk.store meta-data is none, and a missing key gives null rather than
		// an exception.
		assertEquals("none", manifestParameter("hcsdk.store"));
		assertNull(manifestParameter("absent"));
		// Robolectric's default screen gives 320 by 470; the land qualifier turns it, so the width
		// becomes 470.
		assertEquals(320, info.s4eDeviceGetRealWidth());
		assertEquals(470, info.s4eDeviceGetRealHeight());
		RuntimeEnvironment.setQualifiers("land");
		assertEquals(470, info.s4eDeviceGetRealWidth());
		assertEquals(0L, info.s4eDeviceGetCRC());
	}
}
