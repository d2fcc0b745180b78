package com.mellazo.ahmeddeedat;

/**
 * Receives download callbacks for one item and passes the result back to the owning activity.
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio38728 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio38728 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(String text, int code) {
        // Only these two codes keep the text as the last HTML; every other code is ignored.
        if((code == -3) || (code == -1)) {
            Audio38728 activity = this.owner;
            activity.lastHtml = text;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio38728.access$3300(this.owner, this.item, result);
    }
}
