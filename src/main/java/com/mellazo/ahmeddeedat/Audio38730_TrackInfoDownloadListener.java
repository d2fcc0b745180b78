/*
 * Receives the result of a track-info download for one AudioItem: success hands the metadata and
 * the item to the outer object's showTrackInfo, and failure may record the failed URL in its
 * lastBadUri field.
 */
package com.mellazo.ahmeddeedat;

final class Audio38730_TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio38730 outer;

    final AudioItem item;

    Audio38730_TrackInfoDownloadListener(Audio38730 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailed(String url, int responseCode) {
        // Only these two failure codes keep the stream's URL; other failures are ignored.
        if (responseCode == MetadataTask.NOT_A_STATUS_PAGE || responseCode == MetadataTask.FETCH_FAILED) {
            outer.lastBadUri = url;
        }
    }
}
