/*
 * Draws a light grey horizontal line under every attached RecyclerView row except the last.
 * getItemOffsets reserves a gap of height pixels below each child, and onDraw paints a rectangle
 * into that gap across the list's width, inside its left and right padding.
 */
package com.zalritec.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    private int height;

    public SimpleDividerItemDecoration(Context context) {
        paint = new Paint();
        paint.setColor(Color.parseColor("#DDDDDD"));
        // One density-independent pixel expressed in device pixels, never less than 1. For
        // example, density 2.75 rounds to 3 and density 0.75 rounds to 1, and a density under 0.5
        // would round to 0 and is raised to 1.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The gap is reserved under every row, the last included, even though onDraw paints no
        // line there.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // Stops one short of getChildCount, so no line is drawn under the last attached child.
        // When the list is scrolled, that child need not be the last item of the data.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts where the child's bottom margin ends, which is the top of the gap
            // reserved by getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
