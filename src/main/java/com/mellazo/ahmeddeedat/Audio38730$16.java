package com.mellazo.ahmeddeedat;

final class Audio38730$16 implements TrackInfoDownloader.DownloadListener {
    final Audio38730        outer;

    final AudioItem item;

    Audio38730$16(Audio38730 self, AudioItem item) {
        this.outer = self;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo metadata) {
        // A successful download passes the metadata and item to the outer activity.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailed(String html, int responseCode) {
        // Only the -3 and -1 failure codes keep the returned HTML; other failures are ignored.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastStatusHtml = html;
        }
    }
}
