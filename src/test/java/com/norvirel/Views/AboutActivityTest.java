package com.norvirel.Views;

import static com.norvirel.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvirel.Helpers.Subscription.SubscriptionManager;
import com.norvirel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private AboutActivity about;

    @Before
    public void setUp() { Server(); }

    private void Start() {
        about = Robolectric.setupActivity(AboutActivity.class);
        Idle(200);
    }

    private String Text(int id) { return ((TextView) about.findViewById(id)).getText().toString(); }

    private String Str(int id) { return about.getString(id); }

    @Test
    public void freeUserRefreshesAndIsToldOffline() {
        Start();
        assertEquals(Str(R.string.about_freeversion), Text(R.id.subscriptionbuttonlabel));

        Tap(about.findViewById(R.id.subscriptionbutton));
        Idle(200);
        assertEquals(Str(R.string.about_freeversion), Text(R.id.subscriptionbuttonlabel));
        assertEquals("", Text(R.id.error));

        SetOnline(false);
        Tap(about.findViewById(R.id.subscriptionbutton));
        assertEquals(Str(R.string.about_notavailable), Text(R.id.error));
    }

    // The unpaid billing answer on start must not wipe an end date that came from elsewhere.
    @Test
    public void fullVersionUserSeesEndDate() {
        Date end = new Date(new Date().getTime() + 10L * 24 * 3600 * 1000);
        SubscriptionManager.INSTANCE.SetIsFullVersion(App(), end);
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).create().start().resume();
        about = controller.get();
        String full = Str(R.string.about_fullversion) + " (" + Str(R.string.about_until) + " "
                + new SimpleDateFormat("dd-MM", Locale.getDefault()).format(end) + ")";
        assertEquals(full, Text(R.id.subscriptionbuttonlabel));
        Idle(200);
        controller.pause().resume();
        assertEquals(full, Text(R.id.subscriptionbuttonlabel));
    }

    @Test
    public void tenTapsOpenPromotionAndLicenceServerRefuses() {
        Start();
        View panel = about.findViewById(R.id.promotionpanel);
        for (int i = 0; i < 9; i++) Tap(about.findViewById(R.id.subscriptionbutton));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        Tap(about.findViewById(R.id.subscriptionbutton));
        assertEquals(View.VISIBLE, panel.getVisibility());

        View activate = about.findViewById(R.id.promotionButton);
        Tap(activate);
        assertEquals(Str(R.string.license_incorrect), Text(R.id.licenseError));

        ((EditText) about.findViewById(R.id.promotionEditText)).setText("ABC123");
        Tap(activate);
        assertEquals(Str(R.string.about_loading), Text(R.id.licenseError));
        WaitFor(() -> !Text(R.id.licenseError).equals(Str(R.string.about_loading)));
        assertEquals("Deze licentiecode is niet geldig.", Text(R.id.licenseError));

        SetOnline(false);
        Tap(activate);
        assertEquals(Str(R.string.about_notavailable), Text(R.id.licenseError));
    }
}
