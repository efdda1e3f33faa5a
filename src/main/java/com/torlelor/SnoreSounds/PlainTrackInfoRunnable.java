/*
 * Fills the activity's track-info fields from the item alone, with every metadata field set to an
 * empty string. It clears the pending task, removes dialog 3 and shows dialog 2.
 */
package com.torlelor.SnoreSounds;

final class PlainTrackInfoRunnable implements Runnable {

	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio225689 activity;

	final AudioItem item;

	PlainTrackInfoRunnable(Audio225689 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
