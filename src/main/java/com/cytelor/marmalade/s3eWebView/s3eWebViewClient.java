/*
 * A Chrome client for one WebView that sets database quota from config, shows native dialogs for
 * script alerts and geolocation prompts, and handles full-screen custom views. If setContainer has
 * supplied a container, a custom view replaces the WebView inside it. Without one, the view is
 * handed to s3eWebViewActivity, which is then started. m_CustomView holds the single active custom
 * view, and m_Callback holds the callback to notify when that view is hidden.
 */
package com.cytelor.marmalade.s3eWebView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cytelor.marmalade.LoaderAPI;

class s3eWebViewClient extends WebChromeClient
{
	private View m_CustomView;
	private WebView m_WebView;
	private CustomViewCallback m_Callback;
	private RelativeLayout m_Container;
	
	public s3eWebViewClient(WebView web)
    {
        super();
  	  	m_CustomView = null;
		m_WebView = web;
		m_Callback = null;
		m_Container = null;
    }
	
	public void clean()
	{
  	  	m_CustomView = null;
		m_WebView = null;
		m_Callback = null;
		m_Container = null;
	}
	
	public boolean isInCustomView()
	{
		return m_CustomView != null;
	}

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // If the config entry is missing, the default quota is 2097152 bytes, which is 2 MiB.
        quotaUpdater.updateQuota(LoaderAPI.s3eConfigGet("WebViewSQLDatabaseQuota",2097152));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		    // The user answers for each origin; the answer is not remembered
		    AlertDialog.Builder b = new AlertDialog.Builder(LoaderAPI.getActivity());
		    b.setTitle("Location");
		    b.setMessage(origin + " wants to use your location.");
		    b.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            // The third argument, false, asks the WebView not to keep the answer, so the
		            // page will ask again next time.
		            callback.invoke(origin, true, false);
		        }
		    });
		    b.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            callback.invoke(origin, false, false);
		        }
		    });
		    // The dialog cannot be cancelled, so the callback always receives an explicit answer.
		    b.setCancelable(false);
		    b.create().show();
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // With no custom view showing, nothing is done beyond the superclass call.
        if (m_CustomView == null)
            return;
        if (m_Container != null)
        {
	        m_WebView.setVisibility(View.VISIBLE);        
	        m_Container.setVisibility(View.GONE);
	
	            // Hide the custom view.
	        m_CustomView.setVisibility(View.GONE);
	
	            // Remove the custom view from its container.
	        m_Container.removeView(m_CustomView);
        }
        // The callback runs on both paths; clearing m_CustomView afterwards lets the next
        // onShowCustomView go ahead.
        m_Callback.onCustomViewHidden();
        m_CustomView = null;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
    		final JsResult result) {
		    AlertDialog.Builder b = new AlertDialog.Builder(LoaderAPI.getActivity());                        		
		    b.setTitle("Alert");
		    b.setMessage(message);
		    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                
		        public void onClick(DialogInterface dialog, int which) {
		            result.confirm();
		        }
		    });        		
		    b.setCancelable(false);        
		    b.create().show();
		    
    	// Returning true tells the WebView that this client handles the alert; the page's script
    	// stays paused until confirm runs.
    	return true;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
        CustomViewCallback callback)
    {	// Just forward to the two-argument method
    	onShowCustomView(view, callback);
    }
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        // if a view already exists then immediately terminate the new one
        if (m_CustomView != null)
        {
            // Only one custom view is allowed at a time, so a second one is dismissed at once.
            callback.onCustomViewHidden();
            return;
        }

        m_CustomView = view;
        
        if (m_Container != null)
        {
	        // With a container, the WebView is hidden and the custom view is added full size and
	        // centred inside the now visible container.
	        m_WebView.setVisibility(View.GONE);
	
	            // Add the custom view to its container.
	        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	        m_Container.setVisibility(View.VISIBLE);
	        m_Container.addView(view, cp);
        } else {
    		// Without a container, the client and view are passed through static setters before
    		// the activity starts, so it can show the view.
    		s3eWebViewActivity.setWebViewClient(this);
    		s3eWebViewActivity.setMainView(view);
    		Intent intent = new Intent(LoaderAPI.getActivity(), s3eWebViewActivity.class);
    		LoaderAPI.getActivity().startActivity(intent);
        }
        m_Callback = callback;
    }

    public void setContainer(RelativeLayout container)
    {
    	m_Container = container;
    }
}
