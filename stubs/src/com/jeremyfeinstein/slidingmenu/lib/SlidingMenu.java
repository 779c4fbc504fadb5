// Stand-in for jfeinstein's SlidingMenu library: a panel over the activity's content holding the menu
// view at the start edge over a dimmed backdrop; toggling shows (VISIBLE) or hides (GONE) it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    private static final int MENU_WIDTH_DP = 280;
    private View _menu;

    public SlidingMenu(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        setVisibility(GONE);
        // A tap on the backdrop beside the menu closes it.
        setOnClickListener(v -> toggle());
    }

    public void setMenu(View menu) {
        if (_menu != null) removeView(_menu);
        _menu = menu;
        if (menu.getBackground() == null) menu.setBackgroundColor(Color.WHITE);
        // Taps on the menu itself do not reach the backdrop.
        menu.setClickable(true);
        int width = (int) (MENU_WIDTH_DP * getResources().getDisplayMetrics().density);
        addView(menu, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    }

    // Lays the panel over the activity's content view.
    public void attachToActivity(Activity activity) {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void toggle() {
        toggle(false);
    }

    // Shows or hides the panel; animated, it fades in when shown.
    public void toggle(boolean animate) {
        animate().cancel();
        if (isMenuShowing()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            bringToFront();
            setAlpha(animate ? 0f : 1f);
            if (animate) animate().alpha(1f).setDuration(200);
        }
    }
}
