/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.torlelor.SnoreSounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	public final void run() {
	    activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

	final Audio225689 activity;

	TrackInfoErrorRunnable(Audio225689 activity) {
		this.activity = activity;
	}
}
