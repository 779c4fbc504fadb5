/*
 * Sends a licence code, together with this installation's user id, to the licence server and
 * reports the result to every registered listener. StartListening keeps the application context of
 * a Context listener. ActivateLicense needs that context for the user id and strings, so such a
 * listener must register before activation. The POST runs through AsyncHttpPost, and OnReply
 * parses the answer: success gives listeners the end date, and anything else gives a failure
 * message.
 */
package com.norvirel.Helpers.Subscription;

import android.content.Context;

import com.norvirel.Constants;
import com.norvirel.Frameworks.Tasks.AsyncHttpPost;
import com.norvirel.Helpers.Settings.UserSettingsManager;
import com.norvirel.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Activates a licence code at the licence server, which answers the subscription end date or refuses. */
public enum LicenseManager {
    INSTANCE;

    /**
     * Copied before each notification, so a listener may unregister inside its callback.
     */
    private final List<ILicenseListener> _listeners = new ArrayList<>();
    private Context _context;

    // The listener is an Activity: its application context serves ActivateLicense.
    public void StartListening(ILicenseListener listener) {
        if (!_listeners.contains(listener)) _listeners.add(listener);
        // The context is kept even after this listener stops listening.
        if (listener instanceof Context) _context = ((Context) listener).getApplicationContext();
    }

    public void StopListening(ILicenseListener listener) { _listeners.remove(listener); }

    public void ActivateLicense(String code) {
        final Context ctx = _context;
        if (ctx == null) {
            Failed(""); // no Context listening: no user id to send
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("userId", UserSettingsManager.INSTANCE.GetUniqueUserId(ctx));
            AsyncHttpPost post = new AsyncHttpPost(body.toString());
            // Captures ctx, so the reply is read with the context that was current when the
            // request was made.
            post.setListener(data -> OnReply(ctx, data));
            post.execute(Constants.ServiceUrl + "api/license/activate");
        } catch (JSONException ex) {
            Failed(ctx.getString(R.string.subscription_license_failed));
        }
    }

    // {"isSuccess":true,"endDate":"yyyy-MM-dd"} activates; otherwise the reply's message, or a general one.
    private void OnReply(Context ctx, String data) {
        String message = ctx.getString(R.string.subscription_license_failed);
        try {
            JSONObject reply = new JSONObject(data);
            if (reply.optBoolean("isSuccess")) {
                // Parsed with a US locale in the default time zone, giving midnight of that day. A
                // missing or malformed endDate throws and ends as a failure.
                Date endDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(reply.getString("endDate"));
                for (ILicenseListener listener : new ArrayList<>(_listeners)) listener.onLicenseOke(endDate);
                return;
            }
            // A null, missing or empty message keeps the general text.
            if (!reply.isNull("message") && !reply.getString("message").isEmpty()) message = reply.getString("message");
        } catch (JSONException | ParseException ex) {
            // empty or unreadable reply: the general message stays
        }
        Failed(message);
    }

    private void Failed(String message) {
        for (ILicenseListener listener : new ArrayList<>(_listeners)) listener.OnLicenseFailed(message);
    }
}
