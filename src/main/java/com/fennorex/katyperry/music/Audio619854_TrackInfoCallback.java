/*
 * Turns a track-info lookup result for one item into the track-info dialog. It removes dialog 3
 * and clears the pending item, then takes the title and description from the item and the artist,
 * album and year from the result. It then resets the scroll, clears the info task and shows dialog
 * 2.
 */
package com.fennorex.katyperry.music;

/**
 * On lookup result, closes dialog 3 and fills the track-info fields before dialog 2 is shown.
 */
final class Audio619854_TrackInfoCallback implements TrackInfoCallback
{
	final Audio619854 audio;
	final AudioItem item;
	
	Audio619854_TrackInfoCallback(Audio619854 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		
		Audio619854.clearPendingInfoItem(audio);
		
		audio.trackInfoTitle = item.title;
		
		// Without info the artist, album and year are blanked so values from an earlier track
		// don't show.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// The Shoutcast field is always blank on this path; the only descriptive text shown is the
		// item's own description.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
				
		Audio619854.resetTrackInfoScroll(audio);
		// The fields and flag must be set before showDialog(2), which displays them.
		audio.showingTrackInfo = true;
		Audio619854.clearInfoTask(audio);
		audio.showDialog(2);
	}
}
