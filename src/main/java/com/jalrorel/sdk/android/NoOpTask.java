/*
 * A task whose background step and callbacks all do nothing; MainActivityEventListener executes
 * one while its onCreate runs.
 */
package com.jalrorel.sdk.android;

import android.os.AsyncTask;

class NoOpTask extends AsyncTask<Void, Void, Void> {
	final MainActivityEventListener owner;
	
	NoOpTask(MainActivityEventListener owner) { 
		super(); 
		this.owner = owner;
	}
	
    protected void onPreExecute() {}
    protected Void doInBackground(Void... params) { return null; }
    protected void onPostExecute(Void result) {}    		
}
