// Stand-in for the rate-me library's dialog (com.androidsx:rate-me): a DialogFragment built by the
// Builder calls the app makes, showing a plain AlertDialog: rate (market page of the package), feedback
// by mail when an address was given (else share, when asked for) and no thanks.
package com.androidsx.rateme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class RateMeDialog extends DialogFragment {
    private static final String PACKAGE = "package", APP = "app", EMAIL = "email", ICON = "icon", SHARE = "share",
            HEADER = "header", BODY = "body", TEXT = "text", RATE = "rate", RATE_PRESSED = "ratePressed";

    // Public no-argument constructor, as the framework recreates fragments.
    public RateMeDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String app = args.getString(APP);
        String email = args.getString(EMAIL);

        TextView title = new TextView(getActivity());
        title.setText(app);
        title.setTextSize(20);
        title.setPadding(40, 30, 40, 30);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(args.getInt(HEADER, Color.DKGRAY));
        title.setCompoundDrawablesWithIntrinsicBounds(args.getInt(ICON, 0), 0, 0, 0);
        title.setCompoundDrawablePadding(20);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCustomTitle(title)
                .setMessage("If you enjoy using " + app + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it", (d, w) -> open(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + args.getString(PACKAGE))), "https://play.google.com/store/apps/details?id=" + args.getString(PACKAGE)))
                .setNegativeButton("No, thanks", (d, w) -> dismiss());
        if (email != null && !email.isEmpty()) {
            builder.setNeutralButton("Send feedback", (d, w) -> open(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + email)).putExtra(Intent.EXTRA_SUBJECT, app + " feedback"), null));
        } else if (args.getBoolean(SHARE)) {
            builder.setNeutralButton("Share", (d, w) -> open(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="
                            + args.getString(PACKAGE)), app), null));
        }
        return builder.create();
    }

    // Colours the body and the rate button once the dialog is shown.
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) return;
        Bundle args = getArguments();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(args.getInt(BODY, Color.WHITE)));
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(args.getInt(TEXT, Color.BLACK));
        Button rate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(args.getInt(RATE_PRESSED, Color.LTGRAY)));
        background.addState(new int[]{}, new ColorDrawable(args.getInt(RATE, Color.DKGRAY)));
        rate.setBackground(background);
        rate.setTextColor(Color.WHITE);
    }

    // Starts the intent; when nothing handles it, the fallback URL in a browser.
    private void open(Intent intent, String fallbackUrl) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            if (fallbackUrl != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder(String packageName, String appName) {
            args.putString(PACKAGE, packageName);
            args.putString(APP, appName);
        }

        public Builder setHeaderBackgroundColor(int color) { args.putInt(HEADER, color); return this; }
        public Builder setBodyBackgroundColor(int color) { args.putInt(BODY, color); return this; }
        public Builder setBodyTextColor(int color) { args.putInt(TEXT, color); return this; }
        public Builder setRateButtonBackgroundColor(int color) { args.putInt(RATE, color); return this; }
        public Builder setRateButtonPressedBackgroundColor(int color) { args.putInt(RATE_PRESSED, color); return this; }
        public Builder enableFeedbackByEmail(String email) { args.putString(EMAIL, email); return this; }
        public Builder showAppIcon(int iconRes) { args.putInt(ICON, iconRes); return this; }
        public Builder setShowShareButton(boolean show) { args.putBoolean(SHARE, show); return this; }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(new Bundle(args));
            return dialog;
        }
    }
}
