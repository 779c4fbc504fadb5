package com.norvirel.Frameworks.Controls;

import android.content.Context;
import android.widget.ListView;

/**
 * A ListView that measures itself to the full height of all its rows, so it can sit inside a
 * ScrollView without a scroll area of its own.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, so every row is measured.
        int fullHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // AT_MOST lets the list take only its rows' summed height; the width spec passes through
        // unchanged.
        super.onMeasure(widthMeasureSpec, fullHeightSpec);
    }
}
