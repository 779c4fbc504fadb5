/*
 * Checks the detail screen for one bridge marker, which is placed in the static
 * DetailActivity.Marker before each activity is created and cleared afterwards. Helpers build
 * sections from name/value pairs, collect texts outside the list, and click list rows to read the
 * intent each one starts. With a SIM present, the rows give mail, web and dial intents and dynamic
 * info loads from the stub server. With no SIM and no network, the phone row starts nothing and
 * only the offline notice shows.
 */
package com.norvirel.Views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvirel.Helpers.MapObjects.Model.Field;
import com.norvirel.Helpers.MapObjects.Model.Marker;
import com.norvirel.Helpers.MapObjects.Model.Section;
import com.norvirel.R;
import com.norvirel.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() {
        TestSupport.Server();
        Marker marker = new Marker();
        marker.IsSucces = true;
        marker.IsEmpty = false;
        marker.Type = "Bridge";
        marker.Lat = 52.3634;
        marker.Lon = 4.9022;
        marker.Sections.add(Section("Brug", "Beweegbare brug", "Doorvaarthoogte", "1,20 m"));
        marker.Sections.add(Section("Contact", "", "", "info@brug.example", "", "www.brug.example", "", "020-1234567"));
        DetailActivity.Marker = marker;
    }

    @After
    public void tearDown() { DetailActivity.Marker = null; }

    /**
     * fields is read as name, value pairs, so an even count is expected. For example,
     * "Doorvaarthoogte", "1,20 m" gives one field and the contact call gives four.
     */
    private static Section Section(String name, String description, String... fields) {
        Section section = new Section();
        section.Name = name;
        section.Description = description;
        for (int i = 0; i < fields.length; i += 2) {
            section.Fields.add(new Field());
            section.Fields.get(i / 2).Name = fields[i];
            section.Fields.get(i / 2).Value = fields[i + 1];
        }
        return section;
    }

    /**
     * Collects TextView texts depth-first; ListView children are skipped, so only the texts added
     * around the list are compared.
     */
    private static List<String> Texts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    /**
     * Returns "action scheme:part", or null when the click started no activity. The view argument
     * is null, so the activity's handler has to work from the position alone.
     */
    private static String Clicked(DetailActivity activity, ListView list, int position) {
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getScheme() + ":" + intent.getData().getSchemeSpecificPart();
    }

    private static void Sim(int state) {
        shadowOf((TelephonyManager) TestSupport.App().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
    }

    @Test
    public void showsTranslatedSectionsLinksAndDynamicInfo() {
        Sim(TelephonyManager.SIM_STATE_READY);
        DetailActivity activity = Robolectric.setupActivity(DetailActivity.class);
        ViewGroup container = activity.findViewById(R.id.listViewContainer);
        ListView list = (ListView) container.getChildAt(0);

        // Row 0 is the type header and row 1 a map-backed item; rows 4 to 6 match the mail,
        // website and phone fields of the contact section.
        assertEquals("Bridge", list.getAdapter().getItem(0));
        assertEquals("Remark", ((Map<?, ?>) list.getAdapter().getItem(1)).get(DetailActivity.ITEM_TITLE));
        assertEquals("android.intent.action.SENDTO mailto:info@brug.example", Clicked(activity, list, 4));
        // The website value has no scheme in the marker, yet the started intent carries http.
        assertEquals("android.intent.action.VIEW http://www.brug.example", Clicked(activity, list, 5));
        assertEquals("android.intent.action.DIAL tel:020-1234567", Clicked(activity, list, 6));

        // The dynamic info view is added to the container after the list, once the stub server
        // answers.
        assertTrue(TestSupport.WaitFor(() -> container.getChildCount() > 1));
        assertEquals(List.of("Brugopeningen", "Open 07:00-21:00", "Magere Brug", "Tijden onder voorbehoud."), Texts(container, new ArrayList<>()));
    }

    @Test
    public void withoutSimPhoneStartsNothingAndOfflineShowsTheNotice() {
        Sim(TelephonyManager.SIM_STATE_ABSENT);
        TestSupport.SetOnline(false);
        DetailActivity activity = Robolectric.setupActivity(DetailActivity.class);
        ViewGroup container = activity.findViewById(R.id.listViewContainer);

        assertNull(Clicked(activity, (ListView) container.getChildAt(0), 6));
        // Without a network the map container is hidden, and the only texts outside the list are
        // the dynamic-data title and the no-internet message.
        assertEquals(View.GONE, activity.findViewById(R.id.MapContainer).getVisibility());
        assertEquals(List.of(activity.getString(R.string.dynamicdata_title), activity.getString(R.string.dynamicdata_no_internet)),
                Texts(container, new ArrayList<>()));
    }
}
