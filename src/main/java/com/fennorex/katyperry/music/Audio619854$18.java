package com.fennorex.katyperry.music;

/**
 * Shows track info using only the item's own title and description; all other fields are blank.
 */
final class Audio619854$18 implements Runnable
{
	final Audio619854 audio;
	final AudioItem item;
	
	Audio619854$18(Audio619854 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Audio619854.access$5300(audio);
		Audio619854.access$5500(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio619854.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
