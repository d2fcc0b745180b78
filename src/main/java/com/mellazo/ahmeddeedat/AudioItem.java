package com.mellazo.ahmeddeedat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable (not Serializable) so that it goes into intents and
 * saved instance state.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the screens' track_types arrays name them in any case. */
    public enum Type {
        /** A file in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A finite remote file. */
        FILE,
        /** An endless live stream. */
        STREAM,
        /** A podcast-style RSS feed that a playlist manager expands into its episodes. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** An item with no URI and no type, which is the same as no item, not even itself. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** The same track: the same URI and type. */
    public boolean isSameAs(AudioItem other) {
        // A null URI makes an item the same as nothing, itself included. Title and tags are not
        // compared.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean hasShareableUri() {
        // ASSET and FEED items are never shareable, and neither is a URI that is not http(s).
        return (type == Type.FILE || type == Type.STREAM) && isHttp();
    }

    public boolean isCacheable() {
        // Live streams are not cached; only finite http(s) files are.
        return type == Type.FILE && isHttp();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    private boolean isHttp() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's read order field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The type goes by constant name, and null stays null. valueOf on the reading side throws
        // for an unknown name.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
