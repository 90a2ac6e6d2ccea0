package com.fennorex.katyperry.music;

/**
 * Marks the audio cache service; nothing is called through it.
 */
public interface AudioCacheListener
{
}
