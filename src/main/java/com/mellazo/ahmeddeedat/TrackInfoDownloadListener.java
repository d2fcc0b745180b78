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
    public final void onFailed(String text, int code) {
        // Only these two codes keep the text as the last HTML; every other code is ignored.
        if((code == -3) || (code == -1)) {
            Audio38728 activity = this.owner;
            activity.lastHtml = text;
        }
    }

    @Override
    public final void onDownloaded(TrackInfo result) {
        this.owner.onTrackInfoLoaded(this.item, result);
    }
}

final class TrackInfoDownloadListener2 implements TrackInfoDownloader.DownloadListener{
    final Audio38729 audio;
    final AudioItem item;

    TrackInfoDownloadListener2(Audio38729 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onFailed(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text; other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
