/*
 * Run on the activity to show dialog 2 from the item alone. It removes dialog 3, clears the
 * pending item and the info task, sets the title and description, blanks artist, album, year and
 * Shoutcast, and resets the scroll.
 */
package com.fennorex.katyperry.music;

/**
 * Shows track info using only the item's own title and description; all other fields are blank.
 */
final class Audio619854_BasicTrackInfo implements Runnable
{
	final Audio619854 audio;
	final AudioItem item;
	
	Audio619854_BasicTrackInfo(Audio619854 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Audio619854.clearPendingInfoItem(audio);
		Audio619854.clearInfoTask(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio619854.resetTrackInfoScroll(audio);
		// The fields and the flag are filled before showDialog(2) reads them.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
