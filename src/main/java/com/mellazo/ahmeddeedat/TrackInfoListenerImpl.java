/*
 * Listener for a track-info result. It clears the pending lookup state on Audio38729, takes the
 * title and description from the AudioItem, and takes the artist, album and year from the
 * TrackInfo, using empty strings when the TrackInfo is null. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.mellazo.ahmeddeedat;

final class TrackInfoListenerImpl
    implements TrackInfoListener
{
    final Audio38729 audio;
    final AudioItem item;

    TrackInfoListenerImpl(Audio38729 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackTitle = item.title;
        if(trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Shoutcast is always left empty here, even when a TrackInfo is present.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
