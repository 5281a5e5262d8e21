package com.belrelia.audiobook;

/**
 * How the user wants remote tracks that are not downloaded yet to be played.
 */
public enum PlayerType
{
	/** Play them from the network while they load */
	STREAM,
	/** Download them first and play the downloaded file */
	DOWNLOAD
}
