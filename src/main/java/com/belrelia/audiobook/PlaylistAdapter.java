package com.belrelia.audiobook;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a list screen's playlist, in the screen's row layout: title, description, date,
 * duration and the download state the cache gives for the track. A click on a row opens its
 * episode, a long click its context menu, both through the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	/** The screen opens the episode of a clicked row. */
	public interface AdapterClickListener extends ContextListener.EpisodeClickListener
	{
	}

	/** The screen fills the context menu of a long-clicked row. */
	public interface AdapterLongClickListener extends ContextListener.ContextMenuBuilder
	{
	}

	static class RowHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView date;
		final TextView duration;
		final TextView status;
		final ProgressBar downloadProgress;
		private final ContextListener.EpisodeClickListener clickListener;
		private final ContextListener.ContextMenuBuilder menuBuilder;

		RowHolder(View row, ContextListener.EpisodeClickListener clickListener,
				ContextListener.ContextMenuBuilder menuBuilder)
		{
			super(row);
			this.clickListener = clickListener;
			this.menuBuilder = menuBuilder;
			title = (TextView) row.findViewById(R.id.title_text);
			description = (TextView) row.findViewById(R.id.description_text);
			date = (TextView) row.findViewById(R.id.date_text);
			duration = (TextView) row.findViewById(R.id.duration_text);
			status = (TextView) row.findViewById(R.id.status_text);
			downloadProgress = (ProgressBar) row.findViewById(R.id.download_progress);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View row)
		{
			// getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the layout is being
			// updated; the listener gets it as it is.
			clickListener.openEpisode(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuBuilder.buildContextMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final AdapterClickListener clickListener;
	private final AdapterLongClickListener longClickListener;
	private final int rowLayoutId;
	private Playlist playlist;
	private CacheSnapshot cache;

	public PlaylistAdapter(Context context, AdapterClickListener clickListener,
			AdapterLongClickListener longClickListener, Playlist playlist, CacheSnapshot cache, int rowLayoutId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** @param cache the download cache the rows show, or null while there is none */
	public void setCache(CacheSnapshot cache)
	{
		this.cache = cache;
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		return new RowHolder(row, clickListener, longClickListener);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// RecyclerView binds only positions below getItemCount, so item is not null here.
		AudioItem item = getItem(position);

		holder.title.setText(item.title);
		holder.description.setText(item.description);

		// A date the parser cannot read shows as empty.
		Date date = item.date != null ? DateParser.parse(item.date) : null;
		holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");

		// A duration of 0 (unknown) shows as empty.
		holder.duration.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");

		// Without a cache every row counts as NONE: no label and no bar.
		CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
		holder.status.setText(status != CacheItem.CacheStatus.NONE ? status.getLabel(context) : "");
		// The cache does not count the bytes of a download, so the bar only shows that one runs.
		holder.downloadProgress.setIndeterminate(true);
		holder.downloadProgress.setVisibility(status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING ? View.VISIBLE : View.GONE);
	}
}
