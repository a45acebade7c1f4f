package com.garnelin.assistantto.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

/**
 * Leaves a thin border after each day column, the same in the header and the day grid, so the
 * two lists stay aligned.
 */
public class CalendarItemDecoration extends RecyclerView.ItemDecoration {

    private final int borderSize;

    public CalendarItemDecoration(Context context) {
        borderSize = (int) context.getResources().getDimension(R.dimen.thin_border_size);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, borderSize, 0);
    }
}
