/*
 * Prepares the main activity. onCreate runs an empty AsyncTask, loads the app configuration,
 * applies full-screen system UI flags and attaches extra listeners, in that order. Config
 * properties decide whether a demo listener and a class named by AUTOAEL are added. Two more
 * listener classes are looked up by fixed name and added only if they load. Each added listener
 * gets onCreate before HCApplication.addListener registers it, and resume or focus gain reapply
 * the UI flags while hiding is enabled.
 */
package com.jalrorel.sdk.android;

import android.os.Bundle;
import android.view.View;

class MainActivityEventListener extends AbstractActivityEventListener {
	private static final byte[] MIDLET_APP_CONFIG = new byte[]{0, 6, 47, 100, 110, 97, 99, 104};
	private String demoApkName = null;
	private boolean hideSystemUI = true;
	
	private final void checkSystemUIState() {
		if (hideSystemUI) {
			try {
				View decorView = HCApplication.getInstance().getWindow().getDecorView();
				int uiOptions = 	View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY 
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN;				
				decorView.setSystemUiVisibility(uiOptions);
			} catch (Throwable e) {
				e.printStackTrace();
			}			
		}		
	}
	
	private final void fixAsyncTask() {
		// Exercises AsyncTask once from onCreate's thread; the task itself does nothing.
		new NoOpTask(this).execute();
	}
	
	private final void initAppConfig(Bundle savedInstanceState) {
		try {
			// Clears all earlier strings and switches Strings to plain line reading for the config
			// file. UTF mode is restored at the end of this method, also when the read throws an
			// exception.
			Strings.reset();
			Strings.setUTFReadMode(false);
			// The asset name comes from MIDLET_APP_CONFIG, which is read as an already
			// length-prefixed string; a missing asset throws, and the error is only reported.
			Strings.readFile(Strings.utfBytes2String(MIDLET_APP_CONFIG, true), null, null, null);
		} catch (Exception e) {
			System.out.println("no " + MIDLET_APP_CONFIG);				
		}

		try {
			// init demo APK loader
			demoApkName = Strings.getProperty("DMVER2");
			
			try {
				String prop = Strings.getProperty("AUTOAEL");
				if (prop != null && prop.length() > 0) {
					Class clz = Class.forName(prop);
					if (clz != null) {
						IActivityEventListener p = (IActivityEventListener) clz.newInstance();
						p.onCreate(savedInstanceState);
						HCApplication.addListener(p);
					}
				}		
			} catch (Throwable t) {
				System.out.println("MainActivityEventListener: AUTOAEL error");
				t.printStackTrace();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Hiding stays on when HIDENAV is absent, "1" or "true"; any other value turns it off.
		hideSystemUI = Strings.getProperty("HIDENAV", true);
		Strings.setUTFReadMode(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("[HCSDK] Activity - onCreate(" + savedInstanceState + ")");
		fixAsyncTask();
		
		initAppConfig(savedInstanceState);
		checkSystemUIState();
		
		// The demo listener gets a null bundle rather than the saved state.
		if (demoApkName != null && demoApkName.length() > 0) {
			DemoListener dl = new DemoListener(demoApkName);
			dl.onCreate(null);
			HCApplication.addListener(dl);
		}
		
		// A missing class makes Class.forName throw; the Throwable is printed and startup goes on
		// without that listener.
		try {
			Class clz = Class.forName("com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity");
			if (clz != null) {
				IActivityEventListener p = (IActivityEventListener) clz.newInstance();
				p.onCreate(savedInstanceState);
				HCApplication.addListener(p);
			}		
		} catch (Throwable t) {
			System.out.println("MainActivityEventListener: s3eGooglePlayServices error");
			t.printStackTrace();
		}

        try {
            Class clz = Class.forName("com.jalrorel.facebook.s3eFacebookActivity");
            if (clz != null) {
                IActivityEventListener p = (IActivityEventListener) clz.newInstance();
                p.onCreate(savedInstanceState);
                HCApplication.addListener(p);
            }
        } catch (Throwable t) {
            System.out.println("MainActivityEventListener: s3eFacebook error");
            t.printStackTrace();
        }
	}

	@Override
	public void onDestroy() {
		System.out.println("[HCSDK] Activity - onDestroy()");
	}
   
	@Override
	public void onResume() {
		System.out.println("[HCSDK] Activity - onResume()");
		checkSystemUIState();		
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

	    System.out.println("[HCSDK] Activity - onWindowFocusChanged(" + hasFocus + ")");
	    
		if (hasFocus) {
			checkSystemUIState();
		}
		
		try {
			Class clz = Class.forName("com.jalrorel.sdk.s4epausegame.MyActivity");
			if (clz != null) {
				// A new instance is made on every focus change and is only told about focus; it is
				// never registered.
				IActivityEventListener p = (IActivityEventListener) clz.newInstance();
				p.onWindowFocusChanged(hasFocus);
			}		
		} catch (Throwable t) {
			System.out.println("!!! com.jalrorel.sdk.s4epausegame.MyActivity");
			t.printStackTrace();
		}		
	}    
}
