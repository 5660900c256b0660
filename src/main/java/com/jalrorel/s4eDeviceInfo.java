/*
 * Exposes device facts to the game host: a lasting per-device ID, screen size, free storage,
 * network state, SIM operator, storage paths, and one CRC value built from the app's code and
 * signing certificate. Most instance methods get the current Activity from Game.getActivity(), so
 * one must exist when they are called. The device ID is cached in a static field shared by every
 * instance. It is first read from a file in a shared folder on external storage; if that gives
 * nothing valid, a random UUID is generated and written back there. Strings go to and from file
 * bytes in the 2-byte length-prefixed format of DataOutputStream.writeUTF.
 */
package com.jalrorel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class s4eDeviceInfo
{
  /**
   * Process-wide cache of the device ID; it stays null or invalid until getDeviceUniqueString
   * finds or creates a valid one.
   */
  private static String cachedDeviceId = null;
  
  /**
   * Name of the ID file, and below it the folder under external storage that holds it; both are
   * built from byte arrays when the class loads.
   */
  private static final String DEVICE_ID_FILE_NAME = new String(new byte[] { 104, 99, 68, 73, 68, 107, 101, 101, 112 });
  private static final String SHARED_DIR = new String(new byte[] { 104, 101, 114, 111, 99, 114, 97, 102, 116 });
  
  /**
   * Returns a fresh random UUID string of 36 characters, which always passes isValidID; context is
   * not used, and null comes back only if an exception is thrown.
   */
  private static final String generateDeviceID(Context context)
  {
    try
    {
      String id = UUID.randomUUID().toString();
      System.out.println("gDUS-gen: " + id);
      if (isValidID(id)) {
        return id;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Tries the cached value first, then the file, then a new UUID that is written to the file. A
   * read error or invalid file content falls through to generation, which replaces the file. If
   * writing fails, the new ID is still cached, so this process keeps it but a later process start
   * generates another.
   */
  public static final String getDeviceUniqueString(Context context)
  {
    if (!isValidID(cachedDeviceId)) {
      try
      {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + SHARED_DIR, DEVICE_ID_FILE_NAME);
        if (file.exists()) {
          // File content is expected in writeUTF form with its length prefix, the same form the
          // write below uses.
          cachedDeviceId = utfBytes2String(readFromFile(file), true);
        }
        System.out.println("gDUS-file1: " + cachedDeviceId);
        if (isValidID(cachedDeviceId)) {
          return cachedDeviceId;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      cachedDeviceId = generateDeviceID(context);
      if (isValidID(cachedDeviceId)) {
        try
        {
          File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + SHARED_DIR, DEVICE_ID_FILE_NAME);
          writeToFile(file, string2UtfBytes(cachedDeviceId, true));
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      System.out.println("gDUS-final: " + cachedDeviceId);
    }
    // Callers get either a valid ID or null, never a rejected value.
    if (!isValidID(cachedDeviceId)) {
      cachedDeviceId = null;
    }
    return cachedDeviceId;
  }
  
  private long getExternalFreeSpace()
  {
    return getSpaceForFile(Environment.getExternalStorageDirectory().getPath());
  }
  
  /**
   * Gets the full physical resolution through getRawWidth/getRawHeight, found by reflection; if
   * they are absent or fail, it falls back to the display's getWidth/getHeight, which are not
   * swapped.
   */
  private Point getScreenSize()
  {
    Log.e("RESOLUTION TEST", "RESOLUTION START"); 
    Activity activity = Game.getActivity();
    Display display = activity.getWindowManager().getDefaultDisplay();
    int x;
    int y;
    try
    {        
      Method rawWidthMethod = Display.class.getMethod("getRawWidth", new Class[0]);
      Method rawHeightMethod = Display.class.getMethod("getRawHeight", new Class[0]);
      // x starts from the raw height and y from the raw width, and the check below then orders
      // them by orientation. Example: in portrait, x=1920 and y=1080 gives x>y, so they swap to
      // 1080x1920; other orientations are never swapped.
      x = ((Integer)rawHeightMethod.invoke(display, new Object[0])).intValue();
      y = ((Integer)rawWidthMethod.invoke(display, new Object[0])).intValue();
      int orientation = activity.getResources().getConfiguration().orientation;
      // In portrait x ends up as the shorter side, in landscape as the longer one
      if (orientation == Configuration.ORIENTATION_PORTRAIT ? x > y : (orientation == Configuration.ORIENTATION_LANDSCAPE && x < y))
      {
        int swap = x;
        x = y;
        y = swap;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      x = display.getWidth();
      y = display.getHeight();
    }
    Point point = new Point(x, y);
    Log.e("RESOLUTION TEST", "RESOLUTION END: SIZE: " + point.x + " " + point.y); 
    return point;
  }
  
  /**
   * The cast to long comes before the multiply, so 1,000,000 blocks of 4096 bytes give
   * 4,096,000,000 rather than an overflowed int.
   */
  private long getSpaceForFile(String path)
  {
    StatFs statFs = new StatFs(path);
    long freeSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    Log.v( "GET FREE SPACE", "freeSpace = " + freeSpace);
    return freeSpace;
  }
  
  /**
   * Rejects null, anything with two or fewer non-blank characters, and the fixed value below.
   */
  private static final boolean isValidID(String id) {
	  // "9774d56d682e549c" is a known non-unique Android device ID
	  return id != null && id.trim().length() > 2 && !"9774d56d682e549c".equals(id);
  }
  
  /**
   * Reads the whole file into one array sized from its length, cast to int.
   */
  private static byte[] readFromFile(File file)
    throws IOException
  {
    RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
    byte[] bytes = new byte[(int)randomAccessFile.length()];
    randomAccessFile.readFully(bytes);
    randomAccessFile.close();
    return bytes;
  }
  
  /**
   * Looks up a string entry in the application's manifest meta-data. Missing application info,
   * missing meta-data, or a failed lookup (which is logged) all give "".
   */
  private String s4eDeviceGetManifestParamater(String a_param_name)
  {
    Activity activity = Game.getActivity();
    try
    {
      // Bundle.getString returns null for an absent key, so callers can get "" or null.
      ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 
        PackageManager.GET_META_DATA);
      if (applicationInfo == null) {
        return "";
      }
      Bundle metaData = applicationInfo.metaData;
      if (metaData == null) {
        return "";
      }
      return metaData.getString(a_param_name);
    }
    catch (Exception e)
    {
      Log.e("HCIFREE", "Failed to load meta-data for param " + a_param_name + ", error: " + e.getMessage());
    }
    return "";
  }
  
  /**
   * Encodes with DataOutputStream.writeUTF: a 2-byte big-endian length, then modified UTF-8.
   * Example: "ab" gives 00 02 61 62, or 61 62 when withLength is false. null is treated as "",
   * giving 00 00.
   */
  public static byte[] string2UtfBytes(String text, boolean withLength) {
		byte[] bytes = null;
		if (text == null) {
			text = "";
		}

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeUTF(text);

			bytes = byteStream.toByteArray();

			dataStream.close();
			byteStream.close();
		} catch (IOException e) {
		}

		if (!withLength) {
			byte[] trimmed = new byte[bytes.length - 2]; // size - 2 to cut off the Java 'length'
			System.arraycopy(bytes, 2, trimmed, 0, trimmed.length); // cut the length from the array
			bytes = trimmed;
		}

		return bytes;
	}

	/**
	 * Reverses string2UtfBytes. When withLength is false, it rebuilds the 2-byte prefix from the
	 * array length, so 61 62 becomes 00 02 61 62 before readUTF. null input gives "", while
	 * malformed bytes give null after the stack trace is printed.
	 */
	public static String utfBytes2String(byte[] data, boolean withLength) {
		byte[] bytes = data;
		if (bytes == null) {
			return "";
		}

		if (!withLength) {
			int length = data.length;
			byte[] prefixed = new byte[data.length + 2];
			prefixed[0] = (byte) (255 & length >> 8);
			prefixed[1] = (byte) (length & 0xFF);
			System.arraycopy(data, 0, prefixed, 2, data.length);
			bytes = prefixed;
		}

		String result = null;
		try {
			result = new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
		} catch (IOException ex) {
                    ex.printStackTrace();
                }
		return result;
	}
  
  /**
   * Creates missing parent folders, then replaces the whole file content with data. An error on
   * close is ignored, but errors on open or write reach the caller.
   */
  private static void writeToFile(File file, byte[] data)
    throws IOException
  {
    File parentFile = file.getParentFile();
    if ((parentFile != null) && (!parentFile.exists())) {
      parentFile.mkdirs();
    }
    if (!file.exists()) {
      file.createNewFile();
    }
    FileOutputStream outputStream = null;
    try
    {
      outputStream = new FileOutputStream(file);
      outputStream.write(data);
      outputStream.flush();
      return;
    }
    finally
    {
      if (outputStream != null) {
        try
        {
          outputStream.close();
        }
        catch (Exception e) {}
      }
    }
  }
  
  public long getInternalFreeSpace()
  {
    return getSpaceForFile(Environment.getDataDirectory().getPath());
  }
  
  public boolean s4eDeviceCheckInternetConnection()
  {
    Activity activity = Game.getActivity();
    NetworkInfo networkInfo = ((ConnectivityManager)activity.getSystemService("connectivity")).getActiveNetworkInfo();
    // True only when an active network exists and reports itself connected; connecting does not
    // count.
    return (networkInfo != null) && (networkInfo.isConnected());
  }
  
  public String s4eDeviceExternalFilesDir()
  {
    Activity activity = Game.getActivity();
    File externalFilesDir = activity.getExternalFilesDir(null);
    if (externalFilesDir != null) {
      return externalFilesDir.getPath();
    }
    return null;
  }
  
  /**
   * Packs two CRC32 values into one long: the CRC of the first signing certificate in the high 32
   * bits, and the stored CRC of the APK's classes.dex entry in the low 32. Any exception, such as
   * a missing entry, returns 0.
   */
  public long s4eDeviceGetCRC()
  {
    try
    {
      long dexCrc = 0L;
      String packageName = Game.getActivity().getPackageName();
      PackageManager packageManager = Game.getActivity().getPackageManager();
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
      String sourceDir = applicationInfo.sourceDir;
      ZipFile localApkFile = new ZipFile(sourceDir);
      ZipEntry localClassesDexEntry = localApkFile.getEntry("classes.dex");
      long dex_crc = localClassesDexEntry.getCrc();
      dexCrc = dex_crc;
      localApkFile.close();
      // Flag 64 is PackageManager.GET_SIGNATURES, which is needed for the signatures array to be
      // filled.
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 64);
      Signature sig = packageInfo.signatures[0];
      byte[] signatureBytes = sig.toByteArray();
      CRC32 crc32 = new CRC32();
      crc32.update(signatureBytes, 0, signatureBytes.length);
      long signatureCrc = crc32.getValue();
      // CRC32 values fit in 32 unsigned bits, so the two halves never overlap; for example,
      // signature CRC 0x1 and dex CRC 0x2 give 0x0000000100000002.
      return (signatureCrc << 32 | dexCrc);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return 0L;
    }
  }
  
  public long s4eDeviceGetFreeSpace(boolean isExternal)
  {
    if (isExternal)
    {
      Log.v("GET FREE SPACE", "External Free Space:");
      return getExternalFreeSpace();
    }
    Log.v("GET FREE SPACE", "Internal Free Space:");
    return getInternalFreeSpace();
  }
  
	/**
	 * Maps a missing ID to "" for callers that need a non-null string.
	 */
	public String s4eDeviceGetID() {
		String deviceUniqueString = getDeviceUniqueString(Game.getActivity());
		if (deviceUniqueString == null) {
			deviceUniqueString = "";
		}
		return deviceUniqueString;
	}
  
  /**
   * Builds "connected;type;typeName;subtype;subtypeName", and a network that is still connecting
   * counts as connected. With no network the defaults give "0;2;;-1;". If an exception happens
   * before the string is built, null is returned.
   */
  public String s4eDeviceGetNetworkConnectionInfo()
  {
    boolean key_isConnected = false;
    int key_type = 2;
    String key_typeName = "";
    int key_subtype = -1;
    String key_subtypeName = "";
    String ret = null;
    try
    {
      Activity activity = Game.getActivity();
      ConnectivityManager conMgr = (ConnectivityManager)activity.getSystemService("connectivity");
      NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
      
      key_isConnected = (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
      if (key_isConnected) {
        key_type = networkInfo.getType();
        key_typeName = networkInfo.getTypeName();
        key_subtype = networkInfo.getSubtype();
        key_subtypeName = networkInfo.getSubtypeName();
      }
      ret = "";
      ret += (key_isConnected ? "1" : "0");
      ret += ";";
      ret += key_type;
      ret += ";";
      ret += key_typeName;
      ret += ";";
      ret += key_subtype;
      ret += ";";
      ret += key_subtypeName;
    }
    catch (Exception e)
    {
      Log.e("s4eDeviceInfo", "s4eDeviceGetNetworkConnectionInfo exc: " + e);
    }
    Log.v("s4eDeviceInfo", "s4eDeviceGetNetworkConnectionInfo: '" + ret + "'");
    return ret;
  }
  
  public String s4eDeviceGetPackageName()
  {
    return Game.getActivity().getPackageName();
  }
  
  public int s4eDeviceGetRealHeight()
  {
    // Each call computes the size again through reflection and logs it.
    return getScreenSize().y;
  }
  
  public int s4eDeviceGetRealWidth()
  {
    return getScreenSize().x;
  }
  
  /**
   * Returns the SIM operator code from TelephonyManager, or null if the lookup throws.
   */
  public String s4eDeviceGetSMSC()
  {
    String simOperator = null;
    try
    {
      TelephonyManager telephonyManager = (TelephonyManager)Game.getActivity().getSystemService("phone");
      simOperator = telephonyManager.getSimOperator();
      Log.e("SMSC TEST", "SMSC: " + simOperator); 
      return simOperator;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return simOperator;
  }
  
  public String s4eDeviceGetSdCardPath()
  {
    File externalStorageDirectory = Environment.getExternalStorageDirectory();
    if (externalStorageDirectory != null) {
      return externalStorageDirectory.getPath();
    }
    return null;
  }
  
  public String s4eDeviceGetSysId()
  {
    // Manufacturer and model joined by one space.
    return Build.MANUFACTURER + " " + Build.MODEL;
  }   
    
}
