/*
 * Lets callers reach Google Play services features through the activity's static singleton field:
 * player details, achievements, leaderboards, scores and sign-in. Every public method looks that
 * field up first. If the field is null, getActivity logs a setup error and the method falls back:
 * string getters return null, boolean methods return false, and sign-in and sign-out just return.
 * Achievement, leaderboard and score calls also need isSignedIn() to be true, so sign-in must
 * finish before any of them can succeed. The class keeps no state of its own.
 */
package com.cytelor.marmalade.s3eGooglePlayServices;

import android.util.Log;

/*
 * Java side of the extension. Most calls call directly through to the
 * singleton instance of s3eGooglePlayServicesActivity.
 */
class s3eGooglePlayServices {
	/**
	 * One log tag for every message this class writes, so all its output can be filtered under a
	 * single name.
	 */
	private static final String TAG = "s3eGooglePlayServices";

	/**
	 * Returns the static singleton, or null after a verbose log saying the activity has to be set
	 * as the custom activity. Every public method treats null as meaning the extension can't be
	 * used.
	 */
	private s3eGooglePlayServicesActivity getActivity() {
		Log.v(TAG, "getActivity()");
		if (s3eGooglePlayServicesActivity.singleton == null) {
			Log.v(TAG,"ERROR: com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity needs to be added as the android-custom-activity in the deploy project or mkb. If you already have a custom activity you will need to merge these classes.");
			return null;
		}
		return s3eGooglePlayServicesActivity.singleton;
	}

	/**
	 * The player getters check only that the activity exists, not sign-in. Their result before
	 * sign-in is whatever the activity's own getter returns.
	 */
	public String s3eGooglePlayServicesGetPlayerEmail() {
		Log.v(TAG, "s3eGooglePlayServicesGetPlayerEmail");

		// A second, shorter message is logged because getActivity has already logged the setup
		// hint. The null return is the only sign of failure the caller gets.
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return null;
		}
		return getActivity().getPlayerEmail();
	}

	public String s3eGooglePlayServicesGetPlayerId() {
		Log.v(TAG, "s3eGooglePlayServicesGetPlayerId");

		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return null;
		}
		return getActivity().getPlayerId();
	}

	public String s3eGooglePlayServicesGetPlayerName() {
		Log.v(TAG, "s3eGooglePlayServicesGetPlayerName");

		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return null;
		}
		return getActivity().getPlayerName();
	}

	public String s3eGooglePlayServicesGetPlayerTitle() {
		Log.v(TAG, "s3eGooglePlayServicesGetPlayerTitle");

		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return null;
		}
		return getActivity().getPlayerTitle();
	}

	/**
	 * A false result can come from three places: no activity, not signed in, or
	 * incrementAchievement itself. The log level tells the first two apart, verbose for the
	 * missing activity and warning for no sign-in.
	 */
	public boolean s3eGooglePlayServicesIncrementAchievement(String id, int stepsToIncrement, boolean silent) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesIncrementAchievement called when not signed in");
			return false;
		}
		return getActivity().incrementAchievement(id, stepsToIncrement, silent);
	}

	/**
	 * Loading achievements takes no arguments, so the two guards are the only checks made before
	 * delegating.
	 */
	public boolean s3eGooglePlayServicesLoadAchievements() {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesLoadAchievements called when not signed in");
			return false;
		}
		return getActivity().loadAchievements();
	}

	/**
	 * leaderboardCollection and leaderboardTimeSpan are passed on as raw ints with no range check
	 * here. Their meaning is defined by loadCurrentPlayerLeaderboardScore.
	 */
	public boolean s3eGooglePlayServicesLoadCurrentPlayerLeaderboardScore(String id, int leaderboardCollection, int leaderboardTimeSpan) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesLoadCurrentPlayerLeaderboardScore called when not signed in");
			return false;
		}
		return getActivity().loadCurrentPlayerLeaderboardScore(id, leaderboardCollection, leaderboardTimeSpan);
	}

	/**
	 * maxResults and forceReload are forwarded unchanged, so any limit on maxResults is left to
	 * the activity.
	 */
	public boolean s3eGooglePlayServicesLoadPlayerCenteredScores(String id, int leaderboardCollection, int leaderboardTimeSpan, int maxResults, boolean forceReload) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesLoadPlayerCenteredScores called when not signed in");
			return false;
		}
		return getActivity().loadPlayerCenteredScores(id, leaderboardCollection, leaderboardTimeSpan, maxResults, forceReload);
	}

	/**
	 * Uses the same order as the other loads: activity existence first, then sign-in, then
	 * delegation with every argument as given.
	 */
	public boolean s3eGooglePlayServicesLoadTopScores(String id, int leaderboardCollection, int leaderboardTimeSpan, int maxResults, boolean forceReload) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesLoadTopScores called when not signed in");
			return false;
		}
		return getActivity().loadTopScores(id, leaderboardCollection, leaderboardTimeSpan, maxResults, forceReload);
	}

	/**
	 * immediateResult is forwarded as given. The method returns the activity's boolean once both
	 * guards pass.
	 */
	public boolean s3eGooglePlayServicesRevealAchievement(String id, boolean immediateResult) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesRevealAchievement called when not signed in");
			return false;
		}
		return getActivity().revealAchievement(id, immediateResult);
	}

	/**
	 * Opening the achievements screen is refused with false unless a player is signed in.
	 */
	public boolean s3eGooglePlayServicesShowAchievements() {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesShowAchievements called when not signed in");
			return false;
		}
		return getActivity().showAchievements();
	}

	/**
	 * Like showAchievements, this returns false before sign-in, with no way to show the list
	 * otherwise.
	 */
	public boolean s3eGooglePlayServicesShowAllLeaderboards() {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesShowAllLeaderboards called when not signed in");
			return false;
		}
		return getActivity().showAllLeaderboards();
	}

	/**
	 * The leaderboard id is not checked here. An empty or null id reaches showLeaderboard
	 * unchanged.
	 */
	public boolean s3eGooglePlayServicesShowLeaderboard(String id) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesShowLeaderboard called when not signed in");
			return false;
		}
		return getActivity().showLeaderboard(id);
	}

	/**
	 * Sign-in skips the isSignedIn guard, so it can be called in any state. It returns nothing, so
	 * the caller has to find out the outcome some other way, for example by checking whether the
	 * guarded methods stop returning false.
	 */
	public void s3eGooglePlayServicesSignIn() {
		Log.v(TAG, "s3eGooglePlayServicesSignIn");

		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return;
		}
		getActivity().beginUserInitiatedSignIn();
	}

	/**
	 * Sign-out likewise runs whether or not a player is signed in, and reports nothing back.
	 */
	public void s3eGooglePlayServicesSignOut() {
		Log.v(TAG, "s3eGooglePlayServicesSignOut");

		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return;
		}
		getActivity().signOut();
	}

	/**
	 * score is an int passed straight through, so only values within int range can be submitted
	 * here.
	 */
	public boolean s3eGooglePlayServicesSubmitScore(String id, int score, boolean silent) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesSubmitScore called when not signed in");
			return false;
		}
		return getActivity().submitScore(id, score, silent);
	}

	/**
	 * Like reveal, the unlock call passes immediateResult unchanged and returns false at either
	 * guard before it reaches the activity.
	 */
	public boolean s3eGooglePlayServicesUnlockAchievement(String id, boolean immediateResult) {
		if (getActivity() == null) {
			Log.v(TAG,"ERROR: see earlier error or com.cytelor.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity doesn't exist");
			return false;
		}
		if (!getActivity().isSignedIn()) {
			Log.w(TAG, "s3eGooglePlayServicesUnlockAchievement called when not signed in");
			return false;
		}
		return getActivity().unlockAchievement(id, immediateResult);
	}
};
