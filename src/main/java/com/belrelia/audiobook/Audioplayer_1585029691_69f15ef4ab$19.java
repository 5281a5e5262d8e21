/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_69f15ef4ab$19
	implements
		Runnable
{

	final Audioplayer_1585029691_69f15ef4ab activity;


	Audioplayer_1585029691_69f15ef4ab$19( Audioplayer_1585029691_69f15ef4ab activity )
	{
		super();
		this.activity = activity;
	}


	@Override
	public void run()
	{
		activity .
			removeDialog( 3 );
		Toast .
			makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
		.show();
	}
}
