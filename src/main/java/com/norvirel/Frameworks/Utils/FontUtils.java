package com.norvirel.Frameworks.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {

    // Gives every TextView in the tree below the view (buttons too) Roboto, the system sans-serif,
    // keeping its bold/italic style.
    public static void SetRobotoTypeFaceToView(Context context, View view) {
        // Also ends the recursion for a null child.
        if (view == null)
            return;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // getTypeface is null when none was set; then NORMAL is used, otherwise the bold or
            // italic carries over.
            int style = textView.getTypeface() != null ? textView.getTypeface().getStyle() : Typeface.NORMAL;
            textView.setTypeface(Typeface.create("sans-serif", style));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SetRobotoTypeFaceToView(context, group.getChildAt(i));
            }
        }
    }
}
