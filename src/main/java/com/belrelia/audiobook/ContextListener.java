package com.belrelia.audiobook;

import android.view.ContextMenu;

/**
 * What a list screen does for one row of its playlist. The rows of PlaylistAdapter call these
 * with the row's position in the playlist.
 */
public interface ContextListener
{
	interface EpisodeClickListener
	{
		/** Opens the episode screen of the track at position. */
		void openEpisode(int position);
	}

	interface ContextMenuBuilder
	{
		/**
		 * Fills the context menu of the row at position. Each entry has the position as its item
		 * id and its action as its group id, which the screen's onContextItemSelected decodes.
		 */
		void buildContextMenu(ContextMenu menu, int position);
	}
}
