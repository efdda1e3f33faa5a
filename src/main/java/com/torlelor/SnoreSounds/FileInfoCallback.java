/*
 * Callback that fills the activity's track-info fields from an audio item and, when provided, its
 * track metadata. It clears the pending task, removes dialog 3, then shows dialog 2 with the
 * scroll position reset.
 */
package com.torlelor.SnoreSounds;

final class FileInfoCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackTitle = item.title;
		// A null info leaves artist, album and year as empty strings instead of null.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio225689 activity;

	final AudioItem item;

	FileInfoCallback(Audio225689 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
