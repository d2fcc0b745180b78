package com.mellazo.ahmeddeedat;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener{
    final Audio38729 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio38729 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(TrackMetadata trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text; other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
