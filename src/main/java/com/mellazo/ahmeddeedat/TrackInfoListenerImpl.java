package com.mellazo.ahmeddeedat;

final class TrackInfoListenerImpl
    implements TrackInfoListener
{
    final Audio38729 audio;
    final AudioItem item;

    TrackInfoListenerImpl(Audio38729 audio2, AudioItem audioitem) {
        audio = audio2;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        // Title and description always come from the audio item, never from the downloaded info.
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields and views are updated. ShowTrackInfoTask
        // does it before setting them.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
