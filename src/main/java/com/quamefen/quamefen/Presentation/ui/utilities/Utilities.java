/*
 * Tells whether a URL looks like a video: a case-insensitive substring match for .mov, .mp4 or
 * .ogg anywhere in it.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

public class Utilities {

	public static boolean isVideoUrl(String url){

		return ( url.toLowerCase().contains(".mov")
			  || url.toLowerCase().contains(".mp4")
			  || url.toLowerCase().contains(".ogg"));
	}
}
