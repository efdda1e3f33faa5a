package com.torlelor.SnoreSounds;

/**
 * Stream info listener bound to one activity and audio item.
 */
final class StreamInfoCallback implements StreamInfoTask.Listener {

	@Override
	public final void onTrackInfo(StreamMetadata tiget) {
		activity.onTrackInfoLoaded(item, tiget);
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

	StreamInfoCallback(Audio225689 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}
}
