package com.belrelia.audiobook;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the number of columns to the width
 * of the attached recycler view, so that item widths stay close to a
 * desired width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The recycler view in whose context this layout manager
	 * operates.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	/**
	 * The requested number of columns, used as the starting point when
	 * recomputing the number of columns to display.
	 */
	protected int spanCount;

	/**
	 * ColumnGridLayoutManager constructor
	 * @param context A context!
	 * @param spanCount Preferred number of columns to use
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);

		// An empty reference rather than null, so computeSpanCount can call get() before the view
		// is attached.
		recyclerViewRef = new WeakReference<>(null);
	}

	/**
	 * Listener for view layout in the context of the recyclerview
	 * this grid layout manager is attached to.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		/**
		 * Constructor
		 * @param recyclerView The recycler view in the context of which this
		 *                     operates
		 */
		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override public final void onGlobalLayout() {

			RecyclerView recycler_view = recyclerView;
			// removeOnGlobalLayoutListener exists only from API 16; older releases have only the
			// deprecated name.
			if (Build.VERSION.SDK_INT < 16) {
				recycler_view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				// The listener removes itself before updating, so the new span count's own layout
				// pass does not run it again.
				recycler_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			/*
			 * Update the span count on the layout manager again now that the
			 * recycler view has been laid out.  The listener has already been
			 * removed, so it only runs once.
			 */
			applySpanCount(computeSpanCount(spanCount));
		}
	}

	/**
	 * Recomputes the number of columns for the attached recycler view.
	 * @param attached_view The recyclerview to which this layout manager attaches
	 */
	@Override public void onAttachedToWindow(RecyclerView attached_view) {

		super.onAttachedToWindow(attached_view);

		// A weak reference, so this manager does not keep a discarded recycler view alive.
		recyclerViewRef = new WeakReference<>(attached_view);
		applySpanCount(computeSpanCount(this.spanCount));
	}

	/**
	 * Drops the reference to the detached recycler view.
	 * @param detached_view The detached view
	 * @param recycler The recycler
	 */
	@Override public void onDetachedFromWindow(RecyclerView detached_view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(detached_view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	/**
	 * The ColumnGridLayoutManager keeps track of the requested span count so
	 * that it can be used when recomputing the span count.
	 * @param span_count The new span count
	 */
	@Override public void setSpanCount(int span_count) {
		super.setSpanCount(span_count);
		// The requested count is kept here so each computation starts from it; computed counts
		// are applied without replacing it.
		this.spanCount = span_count;
	}

	/**
	 * Applies a computed span count without changing the requested count.
	 * @param span_count The computed span count
	 */
	private void applySpanCount(int span_count) {
		super.setSpanCount(span_count);
	}

	/**
	 * Computes the number of columns whose item width comes closest to the
	 * desired item width.  The attached recycler view may not have been laid
	 * out yet, so this may have to defer its work.
	 * @param default_num_cols Number of columns to start from
	 * @return The number of columns to display on the grid
	 */
	protected final int computeSpanCount(int default_num_cols) {

		int span_count = default_num_cols;
		// The search tries at most 9 column counts, starting at default_num_cols.
		int max_span_count = 9;
		RecyclerView recycler_view = recyclerViewRef.get();

		// Don't compute the # columns if there's no recycler view
		if (recycler_view == null) {
			return default_num_cols;
		}

		// If we can't compute this right now, fall back to the # of columns originally
		// requested until the recycler view width is non-zero.
		if (recycler_view.getWidth() == 0) {
			// A zero width means the view has not been laid out yet. A one-shot listener repeats
			// the computation after the next layout, and meanwhile the default count is used.
			recycler_view.getViewTreeObserver().addOnGlobalLayoutListener(
				new SpanCountUpdater(recycler_view)
			);
			return default_num_cols;
		}

		Context context = recycler_view.getContext();

		// Desired v. actual item widths
		if (ThemeUtils.isWideScreen(context)) {
			final int image_width = recycler_view.getWidth();
			// Example: with a reference width of 1200 and 3 default columns, the desired item
			// width is 400. A width of 1800 gives diffs of 200, 50, 40 and 100 for 3 to 6 columns,
			// so the loop stops at 6 and picks 5. default_num_cols must be non-zero.
			final int desired_image_width = ThemeUtils.getReferenceWidth(context) / default_num_cols;
			int best_col_num = default_num_cols;
			int best_diff = Integer.MAX_VALUE;
			int prev_diff = Integer.MAX_VALUE;

			for (int col_num = default_num_cols; col_num < default_num_cols + max_span_count; ++col_num) {

				// Guess the new item width
				final int new_item_width = image_width / col_num;
				int diff = Math.abs(new_item_width - desired_image_width);

				if (diff < best_diff) {
					best_col_num = col_num;
					best_diff = diff;
				} else if (diff > prev_diff) {
					// The difference is growing again; stop searching
					break;
				}
				prev_diff = diff;
			}

			span_count = best_col_num;
		} else {
			recycler_view.getWidth();

			// Otherwise use the column count requested
			span_count = default_num_cols;
		}
		return span_count;
	}
} // end class ColumnGridLayoutManager
