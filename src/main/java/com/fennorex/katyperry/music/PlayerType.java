/*
 * Ways the player can get its audio; STREAM is the only value.
 */
package com.fennorex.katyperry.music;

/**
 * How the player gets its audio.
 */
enum PlayerType
{
	STREAM
}
