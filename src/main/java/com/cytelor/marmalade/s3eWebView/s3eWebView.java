/*
 * Manages Android WebViews for native code, each known by an integer handle that maps to a
 * container in a synchronized map. Native code calls the public s3eWebView* methods, and most of
 * them post their view work to the OS thread through runOnOSThread, where the *_real variants run.
 * Page events go back to native code through AccessWebClient and the native s3eWebViewLoading,
 * s3eWebViewLoaded and s3eWebViewFailed callbacks. Script calls to s3e.exec reach s3eWebViewExec.
 * Inline views share one RelativeLayout that the first creation adds to the activity. Modal views
 * go through s3eWebViewActivity while the calling thread polls until it finishes.
 */
package com.cytelor.marmalade.s3eWebView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cytelor.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class s3eWebView implements View.OnKeyListener, View.OnTouchListener
{
	/**
	 * These property ids are accepted by s3eWebViewGetHandleProperty and
	 * s3eWebViewSetHandleProperty; any other id yields -1.
	 */
	static final int S3E_WEBVIEW_WIDTH = 1;
	static final int S3E_WEBVIEW_HEIGHT = 2;
	static final int S3E_WEBVIEW_LEFT = 3;
	static final int S3E_WEBVIEW_TOP = 4;
	static final int S3E_WEBVIEW_SCROLLING = 11;
	static final int S3E_WEBVIEW_ZOOMING = 12;
	static final int S3E_WEBVIEW_DEBUG_ENABLE = 23;

    /**
     * When the AndroidWebViewKeyboardProtect config is nonzero, this clears the static mInstance
     * field of InputMethodManager by reflection while JavaScript is injected, then puts it back.
     * DisableInputHandler must run before EnableInputHandler, because Enable only restores what
     * the latest Disable saved.
     */
    private class InputHack {
        boolean m_Enabled;

        private Field                   m_Field;
        private InputMethodManager      m_InputMethodManager;

        public InputHack() {
            // The config is read once, at construction; a zero or missing value turns both methods
            // into no-ops.
            m_Enabled = (LoaderAPI.s3eConfigGet("AndroidWebViewKeyboardProtect", 0) != 0);

            m_Field = null;
            m_InputMethodManager = null;
        }

        public void DisableInputHandler() {
            if (!m_Enabled) {
                return;
            }

            // Resetting first means a failed lookup leaves both fields null, so EnableInputHandler
            // logs instead of writing back a stale instance.
            m_Field = null;
            m_InputMethodManager = null;

            try {
                m_Field = InputMethodManager.class.getDeclaredField("mInstance");
                if (m_Field != null) {
                    m_Field.setAccessible(true);
                }

                // The field is static, so the target is null; the current instance is saved before
                // the field is cleared.
                m_InputMethodManager = (InputMethodManager) m_Field.get(null);
                m_Field.set(null, null);
            }
            catch (Exception e) {
                LoaderAPI.trace("Could not disable InputMethodManager: " +
                        e.getMessage());
            }
        }

        public void EnableInputHandler() {
            if (!m_Enabled) {
                return;
            }

            if ((m_Field != null) && (m_InputMethodManager != null)) {
                try {
                    m_Field.set(null, m_InputMethodManager);
                }
                catch (Exception e) {
                    LoaderAPI.trace("Could not restore InputMethodManager: " +
                            e.getMessage());
                }
            }
            else {
                LoaderAPI.trace("m_Field or m_InputMethodManager was null");
            }
        }
    };

    private
    class AccessWebClient extends WebViewClient
    {
    	/**
    	 * Every native callback passes this handle so the native side can tell which view raised
    	 * the event.
    	 */
    	int m_handle;

        public AccessWebClient( int handle )
        {
        	m_handle = handle;
        }

        @Override
		public void onPageFinished(WebView view, String url)
    	{
    		LoaderAPI.trace("onPageFinished: "+url);
    		s3eWebViewLoaded(m_handle, url);
    	}
    	@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
    		LoaderAPI.trace("onReceivedError: "+failingUrl);
    		s3eWebViewFailed(m_handle, failingUrl);
    	}


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	// Returning null lets the WebView load the resource itself as usual.
        	System.out.println("!!! shouldInterceptRequest <"+url+">");
            return null;
        }

    	@SuppressWarnings("deprecation")
    	@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		LoaderAPI.trace("onPageLoad: "+url);
    		System.out.println("!!! url = "+url);
    		// Check for Android market (google play) request
    		if ( url.startsWith("market://") ){
    			LoaderAPI.trace("Android market request: "+url);
    			Context c = view.getContext();
    			Intent i = new Intent(Intent.ACTION_VIEW);
    			Uri u = Uri.parse(url);
    			i.setData( u );
    			try {
    				c.startActivity(i);
    			} catch (ActivityNotFoundException e) {
    				LoaderAPI.trace("No app for market request: "+url);
    			}
    			return true;
    		}
    		boolean loading = s3eWebViewLoading(m_handle, url);
    		System.out.println("!!! loadingResult = "+loading);
    		return (url.startsWith("app://") || loading);
    	}
    }

    private String m_UAString;
    private RelativeLayout m_Container;
    /**
     * Keys are handles and values are containers. A released handle keeps its key with a null
     * value, so findWebView reports it as invalid. Explicit synchronized blocks guard compound
     * access from the caller and OS threads.
     */
    private Map<Integer, s3eWebViewContainer> m_Handles = Collections.synchronizedMap(new HashMap<Integer, s3eWebViewContainer>());
    /**
     * Handles start at 1 and only grow, so -1 is free to mean "none", as in s3eWebViewFill and
     * m_ModalHandle.
     */
    private int m_LastHandle = 1;
    private int m_ModalHandle = -1;
    private InputHack m_InputHack;

    private native void s3eWebViewFailed(int failid, String url);
    private native boolean s3eWebViewLoading(int loadId, String url);
    private native boolean s3eWebViewLoaded(int loadId, String url);
    private native void s3eWebViewExec(int m_callbackId, String str);

    private s3eWebViewContainer findWebView(int handle)
    {
    	synchronized (m_Handles) {
	    	s3eWebViewContainer webViewAccess = m_Handles.get(handle);
	    	if (webViewAccess == null) {
	    		LoaderAPI.trace("Invalid handle: "+handle);
	    		return null;
	    	}
	    	return webViewAccess;
    	}
    }

    private int s3eWebViewCreate(final boolean transparent)
    {
		// The handle is taken on the calling thread and returned at once, but the view is built
		// later on the OS thread, so findWebView fails for it until that runnable has run.
		final int handle = m_LastHandle++;
    	// Perform WebView creation on the OS event pump
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
            @Override
            public void run()
            {
                s3eWebViewCreate_real(handle, transparent);
            }
        });
        LoaderAPI.trace("WebView creation complete");
        return handle;
    }
    /**
     * Runs on the OS thread; it builds the container and, on first use, the shared layout that
     * s3eWebViewShow_real adds views to.
     */
    private void s3eWebViewCreate_real(final int handle, final boolean transparent)
    {
       	LoaderAPI.trace("CreateWebView");

        s3eWebViewContainer container = new s3eWebViewContainer();
        container.Init();

        // The shared layout is created lazily, on the first creation only, and fills the
        // activity's content area.
        if (m_Container == null) {
            // Create and register a view group to contain all webviews
            m_Container = new RelativeLayout(LoaderAPI.getActivity());
            ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            LoaderAPI.getActivity().addContentView(m_Container, layout);
        }
        // Use the same logic as s3eWebViewFill
    	s3eWebViewFill(handle, container, transparent);
    }

	public int s3eWebViewClearCache(final int handle)
	{
		// The one-element array lets the runnable store a result that the enclosing method reads;
		// 1 means unknown handle, 0 means cleared, and the array starts at 0.
		final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
            @Override
            public void run()
            {
            	s3eWebViewContainer webViewContainer = findWebView(handle);
            	if (webViewContainer==null) {
            		returnValue[0] = 1;
            		return;
            	}
            	webViewContainer.m_WebView.clearCache(true);
	    		returnValue[0] = 0;
            }
        });
        return returnValue[0];
	}

	/**
	 * Returns 2 if a modal view is still open; otherwise it blocks the caller until the modal
	 * activity finishes and then returns 0.
	 */
	public int s3eWebViewCreateModal(String uri)
	{
		// If we have a modal already - thats an error
		if (!s3eWebViewActivity.HasFinished()) return 2;

		// The URL and this instance are handed over through static setters before the activity
		// starts, so it can read them when it opens.
		s3eWebViewActivity.setURL(uri);
		// Store this webview
		s3eWebViewActivity.setWebView(this);

    	// Start the modal activity on the OS event pump
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
            @Override
            public void run()
            {
        		Intent intent = new Intent(LoaderAPI.getActivity(), s3eWebViewActivity.class);
        		LoaderAPI.getActivity().startActivity(intent);
            }
        });

		// Block user thread until its over
        while (!s3eWebViewActivity.HasFinished()) {
        	// Polls, yielding to the device between checks, until the activity reports that it has
        	// finished.
        	LoaderAPI.s3eDeviceYield(20);
        }
        return 0;
	}

	//! @param handle if handle is -1 then a new handle is selected (else topup with existing handle)
	public int s3eWebViewFill(int handle, s3eWebViewContainer container, boolean transparent)
	{
		// If not specified, make a new handle
		int newHandle = handle;
		// A handle of -1 takes the next counter value; for example, with m_LastHandle at 5 this
		// returns 5 and leaves the counter at 6.
		if (handle == -1) {
			newHandle = m_LastHandle++;
		}

		boolean enableZoomBtns = true;
		// The default of 1 keeps zoom buttons on unless the config sets the value to zero.
		if(LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable", 1) == 0){
			enableZoomBtns = false;
		}

		// Configure WebView to allow HTML5 + file urls + js enabled
    	container.m_WebView.getSettings().setAllowFileAccess(true);
        container.m_WebView.getSettings().setBuiltInZoomControls(enableZoomBtns);
        container.m_WebView.getSettings().setJavaScriptEnabled(true);
		// Turn off scrolling artifacts
        container.m_WebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    	// Install functional callbacks
        container.m_WebView.setWebViewClient(new AccessWebClient(newHandle));
        container.m_WebView.setWebChromeClient(container.m_Client);

        // Geolocation, DOM storage and database access are opt-in, because the default is 0.
        boolean enableJSAPI = LoaderAPI.s3eConfigGet("AndroidWebViewAPIEnable", 0) != 0;
        if(enableJSAPI){
			// Enable JS APIs where appropriate
			container.m_WebView.getSettings().setGeolocationEnabled(true);
			container.m_WebView.getSettings().setDomStorageEnabled(true);
			container.m_WebView.getSettings().setDatabaseEnabled(true);
			// Set the SQL datastorage path
			String databasePath = LoaderAPI.getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
			container.m_WebView.getSettings().setDatabasePath(databasePath);		}

		// 0 is fully transparent ARGB, while 0xFFFFFFFF is opaque white.
		if (transparent)
			container.m_WebView.setBackgroundColor(0);
		else
			container.m_WebView.setBackgroundColor(0xFFFFFFFF);

		// The touch listener gives the view focus on press and release, so fields in the page can
		// take keyboard input.
		container.m_WebView.setOnTouchListener(this);

		// The container is registered before the JavaScript interface is attached, so exec calls
		// arriving through it find their handle.
		synchronized (m_Handles) {
			m_Handles.put(newHandle, container);
		}

		// Add the JavaScript interface
		WMJavaScriptInterface interf = new WMJavaScriptInterface(newHandle);

		// Each fill replaces the single shared InputHack that s3eWebViewSendJavaScript uses, and
		// it rereads the config each time.
		m_InputHack = new InputHack();
		// The page sees this object as the global s3e and calls s3e.exec(json) to reach native
		// code.
		container.m_WebView.addJavascriptInterface(interf, "s3e");

		return newHandle;
	}

	/**
	 * Runs directly on the calling thread. An unknown handle or property returns -1, scrolling
	 * always reports -1, and zooming reports 1 or 0.
	 */
	public int s3eWebViewGetHandleProperty(int handle, int property)
	{
		// Find webView
        int returnValue = -1;
        s3eWebViewContainer webViewContainer = findWebView(handle);
        if (webViewContainer == null)
            return returnValue;

        switch (property)
         {
         case S3E_WEBVIEW_WIDTH:
        	 returnValue = webViewContainer.m_WebView.getWidth();
          break;
         case S3E_WEBVIEW_HEIGHT:
        	 returnValue = webViewContainer.m_WebView.getHeight();
          break;
         case S3E_WEBVIEW_LEFT:
        	 returnValue = webViewContainer.m_WebView.getLeft();
          break;
         case S3E_WEBVIEW_TOP:
        	 returnValue = webViewContainer.m_WebView.getTop();
          break;
         case S3E_WEBVIEW_ZOOMING:
        	 returnValue = webViewContainer.m_WebView.getSettings().getBuiltInZoomControls() ? 1 : 0;
          break;
         case S3E_WEBVIEW_SCROLLING:
        	 returnValue = -1;
          break;
         }
         return returnValue;
	}

	/**
	 * The lookup happens on the calling thread and only the detach is posted. The method returns 0
	 * once the detach is posted, or 1 for an unknown handle.
	 */
	public int s3eWebViewHide(final int handle)
	{
		final s3eWebViewContainer container = findWebView(handle);
		if (container == null)
			return 1;

        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
            @Override
            public void run()
            {
                LoaderAPI.trace("removing WebView");
                ViewGroup parent = (ViewGroup) container.m_WebView.getParent();
                // A view with no parent is already hidden, so hiding twice does nothing more.
                if (parent != null)
                {
                    // remove the WebView from its parent
                    parent.removeView(container.m_WebView);
                }
            }
        });

        return 0;
	}

	public boolean s3eWebViewIsVisible(int handle)
	{
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
        {
            return false;
        }
		// isShown is true only while the view is attached and every ancestor is visible, so a
		// hidden (detached) view returns false.
		return container.m_WebView.isShown();
	}

	public int s3eWebViewNavigate(int handle, final String uri)
	{
		System.out.println("!!! uri = "+uri);
		final s3eWebViewContainer webViewAccess = findWebView(handle);
		if (webViewAccess == null) {
    		return 1;
		}
		return s3eWebViewNavigate_webview(webViewAccess.m_WebView, uri, false);
	}

	public int s3eWebViewNavigate_webview(
			final WebView view,
			String uri,
			final boolean blocking)
	{
		if (view == null) {
    	  	return 1;
		}

		if ( uri.startsWith("rom://") ) {
			uri = "file:///android_asset/"+uri.substring(6);
		} else if ( uri.startsWith("ram://") ) {
			uri = "file:///data/data/"+LoaderAPI.getActivity().getPackageName()+"/files/"+uri.substring(6);
		}

		System.out.println("!!! (1) url = "+uri);

		// uri is reassigned above, so an unchanging copy is needed for the anonymous Runnable to
		// capture.
		final String finalUri = uri;

		LoaderAPI.trace("Navigating to: "+uri);
		// When a user agent string has been set, it is applied to the view before each navigation.
		if (m_UAString != null)
		{
			LoaderAPI.trace("UserAgent:"+m_UAString);
			view.getSettings().setUserAgentString(m_UAString);
		}
		if (blocking) {
			view.loadUrl(uri);
			LoaderAPI.trace("Navigated to: "+finalUri);
		} else {
			LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	view.loadUrl(finalUri);
	            	LoaderAPI.trace("Navigated to: "+finalUri);
	            }
	        });
		}
    	return 0;
	}

	/**
	 * The view is paused, its detach is posted, the handle is marked invalid, and then the
	 * container is released. Returns 1 for an unknown handle.
	 */
	public int s3eWebViewRelease(int handle)
	{
		s3eWebViewContainer container = findWebView(handle);
		if (container == null)
			return 1;
        container.m_WebView.onPause();
        s3eWebViewHide(handle);
		s3eWebViewRelease_handle(handle);
	    container.Release();
	    return 0;
	}

	public void s3eWebViewRelease_handle(int handle)
	{
        synchronized (m_Handles) {
        	// The key stays in the map with a null value; handle numbers are never reused because
        	// m_LastHandle only grows.
        	m_Handles.put(handle, null);
        }
	}

	public int s3eWebViewResize(final int handle, final int x, final int y, final int w, final int h)
	{
        final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
            @Override
            public void run()
            {
                returnValue[0] = s3eWebViewResize_real(handle, x, y, w, h);
            }
        });
        return returnValue[0];
	}
	/**
	 * Only a view that is shown is resized, and its existing params are cast to RelativeLayout
	 * params, as set by s3eWebViewShow_real. A hidden view or an unknown handle returns 1.
	 */
	public int s3eWebViewResize_real(final int handle, final int x, final int y, final int w, final int h)
	{
    	s3eWebViewContainer webViewAccess = findWebView(handle);
    	if (webViewAccess == null) {
    		return 1;
    	}
        if (webViewAccess.m_WebView.isShown())
        {
        	// Modify existing layout
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(webViewAccess.m_WebView.getLayoutParams());
	        params.leftMargin = x;
	        params.topMargin = y;
	        params.width = w;
	        params.height = h;
	        webViewAccess.m_WebView.setLayoutParams(params);
	        return 0;
        }
        return 1;
	}

	/**
	 * The script is run by loading a javascript: URL on the OS thread; the method returns 0 once
	 * this is posted, or 1 for an unknown handle.
	 */
	public int s3eWebViewSendJavaScript(int handle, final String str)
	{
		LoaderAPI.trace("s3eWebViewSendJavaScript: " + str);
		final s3eWebViewContainer webViewAccess = findWebView(handle);
		if (webViewAccess == null) {
    		return 1;
		}

		// The WebView is used on the OS thread only, as in s3eWebViewNavigate_webview
		LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The input manager is cleared only around the injection and restored straight
				// after it.
				m_InputHack.DisableInputHandler();
				webViewAccess.m_WebView.loadUrl("javascript:" + str);
				m_InputHack.EnableInputHandler();
			}
		});

		return 0;
	}

	/**
	 * On success, zooming returns its property id and debug enable returns the value; anything
	 * else returns -1, as does zooming for an unknown handle. Debug enable is a static WebView
	 * setting, so it affects every WebView in the process.
	 */
	public int s3eWebViewSetHandleProperty(int handle, int property, int value)
	{
        int ret = -1;
        s3eWebViewContainer webViewContainer = findWebView(handle);
        switch (property)
        {
        case S3E_WEBVIEW_SCROLLING:
           ret = -1;
            break;
        case S3E_WEBVIEW_ZOOMING:
           if (webViewContainer == null)
               break;
           if (value == 0) {
        	  webViewContainer.m_WebView.getSettings().setBuiltInZoomControls(false);
           } else {
        	  webViewContainer.m_WebView.getSettings().setBuiltInZoomControls(true);
           }
           ret = S3E_WEBVIEW_ZOOMING;
           break;
        case S3E_WEBVIEW_DEBUG_ENABLE:
		   WebView.setWebContentsDebuggingEnabled(value != 0);
		   ret = value;
		   break;
        default:
        	ret = -1;
        }
        return ret;
	}

	public int s3eWebViewShow(final int handle, final int x, final int y, final int w, final int h)
	{
        final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        {
            @Override
            public void run()
            {
                returnValue[0] = s3eWebViewShow_real(handle, x, y, w, h);
            }
        });
        return returnValue[0];
	}

	/**
	 * A view already on screen is detached before it is added again with new params. If w or h is
	 * 0 the view fills the layout; otherwise (10,20,300,200) gives a 300x200 view at left 10, top
	 * 20.
	 */
	public int s3eWebViewShow_real(int handle, int x, int y, int w, int h)
	{
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
        {
            return 1;
        }

        if (container.m_WebView.isShown())
            s3eWebViewHide(handle);
        // Set up layout parameters
        RelativeLayout.LayoutParams params;
        if (w != 0 && h != 0)
        {
	        params = new RelativeLayout.LayoutParams(w , h);
			params.leftMargin = x;
			params.topMargin = y;
        }
        else
        {
        	// Assume full-screen request
        	params = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Depends on m_Container, which s3eWebViewCreate_real creates.
        m_Container.addView(container.m_WebView, params);
        return 0;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// The Back key releases the recorded modal handle; the field is reset before the release
		// so a second Back is not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_ModalHandle != -1)
		{
			LoaderAPI.trace("Quitting modal WebView");
			int handle = m_ModalHandle;
			m_ModalHandle = -1;
			s3eWebViewRelease(handle);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			// Returning false afterwards lets the WebView still handle the touch itself.
			if (!view.hasFocus())
				view.requestFocus();
			break;
		}
	    // Delegate to view
	    return false;
	}

	public class WMJavaScriptInterface
	{
		private int m_Handle;

		public WMJavaScriptInterface ( int handle ){
			m_Handle = handle;
		}

		@JavascriptInterface
		public void exec( String jsonStr){
			s3eWebViewExec(m_Handle, jsonStr);
		}
	}
}
