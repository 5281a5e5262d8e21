/*
 * Download listener for one audio item: a finished result goes to the activity with the item, and
 * codes -3 or -1 store the message as its error message.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$16 implements Downloader.DownloadListener {



	@Override
	public final void onFinished(DownloadResult result)
	{
		AudioplayerActivity.access$3300(this.outer, this.item, result);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		if ((code == -3) || (code == -1)) {
			outer.errorMessage = message;
		}
	}

	AudioplayerActivity$16(AudioplayerActivity outer, AudioItem audioItem) {
		super();
		this.outer=outer;
		this.item=audioItem;
	}
	final AudioplayerActivity outer;
	final AudioItem item;
}
