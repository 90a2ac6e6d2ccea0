/*
 * A plain holder of a track's artist, album and year strings, any of which may be null.
 */
package com.fennorex.katyperry.music;

/** A track's tags: artist, album and year. */
final class TrackInfo
{
	String artist, album, year;
}
