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
    public final void onFailed(String url, int code) {
        // Only these two codes keep the URL as the last bad one; every other code is ignored.
        if((code == MetadataTask.NOT_A_STATUS_PAGE) || (code == MetadataTask.FETCH_FAILED)) {
            this.owner.lastBadUri = url;
        }
    }

    @Override
    public final void onDownloaded(TrackInfo result) {
        this.owner.onTrackInfoLoaded(this.item, result);
    }
}
