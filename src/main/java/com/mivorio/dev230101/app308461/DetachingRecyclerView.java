/*
 * A RecyclerView that drops its adapter when it leaves the window; the three constructors only
 * pass their arguments on to RecyclerView.
 */
package com.mivorio.dev230101.app308461;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views on screen, and null leaves the view with no
        // adapter until one is set again.
        swapAdapter(null, true);
    }
}
