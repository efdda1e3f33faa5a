package com.torlelor.SnoreSounds;

/**
 * Stream info listener bound to one activity and audio item.
 */
final class StreamInfoCallback implements StreamInfoTask.Listener {

	@Override
	public final void onTrackInfo(StreamMetadata info) {
		// Called on the task's background thread, not the main thread.
		activity.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Only RESPONSE_NOT_STATISTICS and RESPONSE_NONE keep the HTML in lastBadHtml; other codes
		// leave it unchanged.
		switch (responseCode) {
		case StreamInfoTask.RESPONSE_NOT_STATISTICS:
		case StreamInfoTask.RESPONSE_NONE:
			// With these codes the task passes the stream's url, not a page, so lastBadHtml then
			// holds a url.
			activity.lastBadHtml = html;
			break;
		}
	}

	final Audio225689 activity;

	final AudioItem item;

	StreamInfoCallback(Audio225689 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
