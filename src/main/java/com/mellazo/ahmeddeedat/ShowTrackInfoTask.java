/*
 * Runnable that fills the track-info fields of Audio38729 from the AudioItem alone, with empty
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mellazo.ahmeddeedat;

final class ShowTrackInfoTask
    implements Runnable
{
    final Audio38729 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio38729 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The pending lookup task and item are cleared before the fields are filled.
        audio.trackInfoTask = null; audio.trackInfoItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
