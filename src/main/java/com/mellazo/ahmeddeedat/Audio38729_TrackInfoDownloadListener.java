/*
 * Passes the outcome of a track-info download back to an Audio38729 screen, pairing each result
 * with the AudioItem it was requested for.
 */
package com.mellazo.ahmeddeedat;

final class Audio38729_TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener{
    final Audio38729 audio;
    final AudioItem item;

    Audio38729_TrackInfoDownloadListener(Audio38729 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo trackInfo)
    {
        // The item fixed at construction goes along with the info.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailed(String url, int code)
    {
        // Only these two error codes keep the stream's URL; other codes are ignored.
        if(code == MetadataTask.NOT_A_STATUS_PAGE || code == MetadataTask.FETCH_FAILED)
            audio.lastBadUri = url;
    }
}
