package com.torlelor.SnoreSounds;

final class Audio225689$17 implements TrackInfoCallback {

	/**
	 * Fills the track fields from the item and the fetched info, using empty strings when no info
	 * came back, then shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo tiget) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio225689.access$4500(activity);
		activity.trackTitle = item.title;
		if (tiget != null) {
			activity.trackArtist = tiget.artist;
			activity.trackAlbum = tiget.album;
			activity.trackYear = tiget.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		Audio225689.access$4300(activity);
		// The flag is set before dialog 2 is shown.
		activity.showingTrackInfo = true;
		Audio225689.access$4700(Audio225689$17.this.activity);
		activity.showDialog(2);
	}

	final Audio225689 activity;

	final AudioItem item;

	Audio225689$17(Audio225689 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}
}
