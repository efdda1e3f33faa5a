package com.torlelor.SnoreSounds;

/**
 * Stream info listener bound to one activity and audio item.
 */
final class Audio225689$16 implements StreamInfoTask.Listener {

	@Override
	public final void onTrackInfo(TrackInfo2 tiget) {
		Audio225689.access$2900(activity, item, tiget);
	}

	@Override
	public final void onResponse(String html, int response_code) {
		// Only responses -1 and -3 keep the HTML in lastBadHtml; other codes leave it unchanged.
		switch (response_code) {
		case -1:
		case -3:
			activity.lastBadHtml = html;
			break;
		}
	}

	final Audio225689 activity;

	final AudioItem item;

	Audio225689$16(Audio225689 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}
}
