package com.fennorex.katyperry.music;

/**
 * The player screen's handle on its cache binding; only its type is used.
 */
final class CacheBinding
{
}
