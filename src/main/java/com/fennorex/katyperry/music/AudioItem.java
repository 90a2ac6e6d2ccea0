/*
 * One playlist entry and its parcel form. Type says where the track comes from, and the URL checks
 * decide whether it can be shared or downloaded. Two notions of sameness exist: equals and
 * hashCode compare every field, while isSame compares only the type and the normalized address, so
 * a retitled copy of a track still counts as the same track.
 */
package com.fennorex.katyperry.music;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a downloadable URL or a live stream. */
public class AudioItem
implements Parcelable
{
	public String title, artist, album, year, description, uri;
	public Type type = Type.ASSET;

	/** Where a track comes from; the names in brackets are the values of the track-types array. */
	public enum Type
	{
		ASSET, // "asset"
		URL, // "url"
		LIVE_STREAM; // "stream"

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/** The type named in the track-types array; an unknown or missing name is an asset. */
		static Type fromName(String name)
		{
			// equalsIgnoreCase is false for null, so a missing name falls through to ASSET.
			if ("url".equalsIgnoreCase(name))
			{
				return URL;
			}
			if ("stream".equalsIgnoreCase(name))
			{
				return LIVE_STREAM;
			}
			return ASSET;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			// Reads must follow writeToParcel's order exactly. The type travels as its enum name,
			// and valueOf throws on an unknown name.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public AudioItem()
	{
	}

	AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item with no track, for "nothing is current". */
	public static AudioItem empty()
	{
		return new AudioItem();
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** An http(s) URL that is not a live stream, so it can be saved to a file. */
	public boolean isDownloadable()
	{
		// For example, an https URL marked URL is downloadable, while the same address marked
		// LIVE_STREAM is not.
		return isShareableUrl() && !type.isLiveStream();
	}

	public boolean isShareableUrl()
	{
		return isHttp(uri);
	}

	private static boolean isHttp(String s)
	{
		return s != null && (s.regionMatches(true, 0, "http://", 0, 7) || s.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * A form of the address for comparing: trimmed, scheme and host in lower case, no trailing
	 * slash. Null gives "".
	 */
	public static String normalizeUri(String uri)
	{
		if (uri == null)
		{
			return "";
		}
		String s = uri.trim();
		int schemeEnd = s.indexOf("://");
		// schemeEnd > 0 needs at least one character before "://"; otherwise only trailing slashes
		// are removed.
		if (schemeEnd > 0)
		{
			int hostEnd = s.indexOf('/', schemeEnd + 3);
			if (hostEnd < 0)
			{
				hostEnd = s.length();
			}
			s = s.substring(0, hostEnd).toLowerCase(java.util.Locale.US) + s.substring(hostEnd);
		}
		while (s.endsWith("/"))
		{
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** Whether both are the same track: same type and the same address once normalized. */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			return false;
		}
		// Title, artist and other text fields are ignored here, unlike equals.
		return a == b || (a.type == b.type && normalizeUri(a.uri).equals(normalizeUri(b.uri)));
	}

	private static boolean eq(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Any field differing, including description, makes two items unequal. hashCode combines
		// the same fields, keeping the two consistent.
		return type == other.type && eq(uri, other.uri) && eq(title, other.title) && eq(artist, other.artist)
				&& eq(album, other.album) && eq(year, other.year) && eq(description, other.description);
	}

	@Override
	public int hashCode()
	{
		int h = type.hashCode();
		for (String s : new String[] {uri, title, artist, album, year, description})
		{
			// The usual 31-multiplier combination, with null fields counted as 0.
			h = 31 * h + (s == null ? 0 : s.hashCode());
		}
		return h;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
	}
}
