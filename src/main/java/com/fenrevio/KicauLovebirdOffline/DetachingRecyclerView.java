/*
 * RecyclerView that lets go of its adapter whenever it is removed from its window.
 */
package com.fenrevio.KicauLovebirdOffline;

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
        // After the base detach runs, swapping in a null adapter with true removes and recycles
        // the item views still attached.
        super.onDetachedFromWindow();
        // Detach Adapter
        swapAdapter(null, true);
    }
}
