package com.elreza.roostersound;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// A RecyclerView that removes its adapter when it is detached from the window

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Drop the adapter and recycle the existing views
        swapAdapter(null /* adapter */, true /* removeAndRecycleExistingViews */);
    }
}
