/*
 * Holds one title read from a live stream's metadata; it is null until set.
 */
package com.fennorex.katyperry.music;

/**
 * Metadata read from a live stream: the title of what is playing now.
 */
final class StreamMetadata
{
	String title;
}
