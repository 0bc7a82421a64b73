/*
 * Grid layout manager that picks a column count to fit the RecyclerView's width. When it is
 * attached to a window, it recomputes the span from the count the caller gave. If the view has no
 * width yet, it waits for the next global layout through a listener that runs once. The caller's
 * count is kept in spanCount as a minimum, while the superclass holds the computed count.
 */
package com.pritafen.animemusicoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
	
	@Override
	public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference keeps the manager from holding a detached view alive; detaching clears
        // it.
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Passes this.spanCount, the count the caller gave, as the minimum.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Calculate the desired number of columns based on the recycler width
     * @return The number of columns to use
     */
    protected final int computeSpanCount(int minSpanCount) {
    	RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        // A width of 0 means the view has not been laid out yet, so the minimum is used until the
        // listener recomputes.
        if (recyclerView.getWidth() == 0) {
        	recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minSpanCount;
        }
        final Context context = recyclerView.getContext();
        // Only large screens adapt; others keep the minimum. The target width is screen width
        // divided by minSpanCount, so minSpanCount must be positive, and up to nine counts
        // starting at the minimum are tried.
        if (DisplayUtils.isLargeScreen(context)) {
	        final int recyclerWidth = recyclerView.getWidth();
	        final int approximateColumnWidth = DisplayUtils.getScreenWidth(context) /
	        		minSpanCount;
	        int newSpanCount = minSpanCount;
	        int bestDiff = Integer.MAX_VALUE;
	        int lastDiff = Integer.MAX_VALUE;
	        final int maxSpanCount = 9;
	        for (int i=0; i<maxSpanCount; i++) {
	        	final int spanCount = minSpanCount + i;
	        	// Example: screen 1200 and minimum 3 give a target of 400; for a 1600-pixel view,
	        	// 3 columns differ by 133, 4 columns by 0 and 5 columns by 80, so the loop returns
	        	// 4.
	        	final int diff = Math.abs((recyclerWidth / spanCount) -
	        			approximateColumnWidth);
	        	if (diff < bestDiff) {
	        		bestDiff = diff;
	        		newSpanCount = spanCount;
	        	}
	        	else if (diff > lastDiff) {
	        		return newSpanCount;
	        	}
	        	lastDiff = diff;
	        }
	        return newSpanCount;
        }
        return minSpanCount;
    }
	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;
    	
    	public SpanCountUpdater(RecyclerView recyclerView) {
    		this.recyclerView = recyclerView;
    	}
    	
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final View contentView = recyclerView;
			// The listener removes itself first so it runs only once; before API 16 only the
			// deprecated method name exists.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// This calls the superclass setter directly so the stored minimum in spanCount is not
			// replaced by the computed count.
			ColumnGridLayoutManager.super.setSpanCount(
					ColumnGridLayoutManager.this.computeSpanCount(
					ColumnGridLayoutManager.this.spanCount));
		}
		
    }
	
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * This holds the caller's minimum as set through the setSpanCount override, never the computed
	 * count.
	 */
	protected int spanCount;
	
}
