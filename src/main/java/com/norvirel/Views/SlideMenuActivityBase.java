package com.norvirel.Views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norvirel.R;

/**
 * Base of the screens with the slide menu. The menu leads to the download, preferences, about and contact
 * screens; an entry for the screen that is showing only closes the menu.
 */
public class SlideMenuActivityBase extends Activity {

    protected SlidingMenu _menu;
    /**
     * Subclasses set this to their own class name; if it stays null, every entry starts a new
     * screen.
     */
    protected String _activityName;

    protected void InitMenu() {
        // No parent is given here; SlidingMenu attaches the view itself.
        View menuView = getLayoutInflater().inflate(R.layout.slide_menu, null);

        _menu = new SlidingMenu(this);
        _menu.setMenu(menuView);
        _menu.attachToActivity(this);

        AddMenuEntry(menuView, R.id.menu_download, DownloadActivity.class);
        AddMenuEntry(menuView, R.id.menu_preferences, PreferencesActivity.class);
        AddMenuEntry(menuView, R.id.menu_about, AboutActivity.class);
        AddMenuEntry(menuView, R.id.menu_contact, ContactActivity.class);
    }

    private void AddMenuEntry(View menuView, int id, Class<? extends Activity> activityClass) {
        menuView.findViewById(id).setOnClickListener(v -> {
            // Closes the menu without animation, before any screen is started.
            _menu.toggle(false);

            if (!activityClass.getName().equals(_activityName)) {
                startActivity(new Intent(this, activityClass));
            }
        });
    }
}
