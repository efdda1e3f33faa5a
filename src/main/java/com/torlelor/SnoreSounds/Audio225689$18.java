package com.torlelor.SnoreSounds;

final class Audio225689$18 implements Runnable {

	/**
	 * Shows the item's title and description with empty artist, album, year and shoutcast fields.
	 */
	public final void run() {
		activity.removeDialog(3);
		Audio225689.access$4500(activity);
		Audio225689.access$4700(Audio225689$18.this.activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio225689.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio225689 activity;

	final AudioItem item;

	Audio225689$18(Audio225689 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}
}
