/*
 * Serves only as a namespace for Listener, the callback for metadata blocks and header lines; it
 * cannot be instantiated.
 */
package com.fennorex.katyperry.music;

/** Holds the listener type for metadata found inside a live stream. */
final class StreamMetadataReader
{
	private StreamMetadataReader()
	{
	}
	
	/** Told of each metadata block and of the stream's header lines. */
	interface Listener
	{
		void onMetadata(StreamMetadata metadata);
		
		void onHeader(String header, int headerItemType);
	}
}
