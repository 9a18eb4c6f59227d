package com.mivorio.dev137436.app280188;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (a web address, a local file, or an asset path relative
 * to the playlist's folder), the texts shown for it, and its kind.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the track-type arrays name it (in lower case). */
    public enum TrackType {
        /** A file that can be streamed or downloaded. */
        FILE,
        /** A file packed with the app. */
        ASSET,
        /** A live stream: no end, nothing to download. */
        STREAM,
        /** A podcast feed, which expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track-type array; an unknown or missing name is a FILE. */
        static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Matching ignores case and surrounding spaces; for example, " Podcast " gives
                    // PODCAST.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    public String uri = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String description = "";
    /** The publication date as the source gives it (see DateUtils2.parse). */
    public String date = "";
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType trackType) {
        // Nulls become empty strings, so the checks below can call string methods on these fields.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes. The type travels by its name.
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        description = in.readString();
        date = in.readString();
        duration = in.readInt();
        trackType = TrackType.valueOf(in.readString());
    }

    /** An item that stands for no track: it matches no real item. */
    public static AudioItem empty() {
        // All fields are empty and the type is FILE, so isSameAs matches it only with another
        // empty item.
        return new AudioItem();
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Only uri, title and type count; artist, album, date, duration and description may
        // differ.
        return other != null && uri.equals(other.uri) && title.equals(other.title) && trackType == other.trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** An address on the web (http or https). */
    public boolean isWebUrl() {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A track fetched over the network. */
    public boolean isRemote() {
        // An asset whose path looks like a web address is still not remote.
        return !isAsset() && isWebUrl();
    }

    /** A file on this device, given by its path or a file: address. */
    public boolean isLocal() {
        return !isAsset() && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A track saved in a content provider, such as the media store. */
    public boolean isSaved() {
        // Unlike isRemote and isLocal, this does not exclude assets.
        return uri.startsWith("content:");
    }

    /** A remote file that the audio cache can keep a copy of. */
    public boolean isDownloadable() {
        // Live streams and podcast feeds are never cached, even when they are remote.
        return isRemote() && trackType == TrackType.FILE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor above.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
