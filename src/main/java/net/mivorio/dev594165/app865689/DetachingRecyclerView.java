/*
 * Drops the adapter of a RecyclerView as soon as the view leaves the window; the three
 * constructors only pass through to RecyclerView so it can be built from code or inflated from
 * layout XML.
 */
package net.mivorio.dev594165.app865689;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter when it is detached from the window.
 */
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true recycles the current item views along
        // with dropping the adapter, so nothing keeps it bound once detached.
        swapAdapter(null, true);
    }
}
