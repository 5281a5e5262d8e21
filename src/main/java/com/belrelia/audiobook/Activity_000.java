/*
 * Shows a one-column list built in code from two string arrays read as a pair: the row at index i
 * shows titles[i], and tapping it starts the screen whose class name is classes[i], so classes
 * needs an entry for every title.
 */
package com.belrelia.audiobook;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The program's start: lists the top-level screens by title and starts the one tapped. Every
 * screen's Up leads here (R.array.activity_000_classes).
 */
public class Activity_000 extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String[] titles = getResources().getStringArray(R.array.activity_000_screen_titles);
		final String[] classes = getResources().getStringArray(R.array.activity_000_screen_classes);

		RecyclerView recyclerView = new RecyclerView(this);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				TextView row = new TextView(parent.getContext());
				row.setPadding(32, 32, 32, 32);
				row.setTextSize(18);
				return new RecyclerView.ViewHolder(row) { };
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
			{
				((TextView) holder.itemView).setText(titles[position]);
				// The index is read when the row is tapped, not when it is bound, so a reused row
				// opens the class at its place now; ComponentName takes a full class name in this
				// package.
				holder.itemView.setOnClickListener(v -> startActivity(new Intent().setComponent(
						new ComponentName(Activity_000.this, classes[holder.getAdapterPosition()]))));
			}

			@Override
			public int getItemCount()
			{
				return titles.length;
			}
		});
		// The layout must hold launcher_frame, since the list is added into it.
		setContentView(R.layout.activity_000);
		((ViewGroup) findViewById(R.id.launcher_frame)).addView(recyclerView);
	}
}
