package com.norvirel.Helpers.Localization;

import android.content.Context;

import com.norvirel.R;

import java.util.Locale;

/**
 * The server's map texts are Dutch. On a Dutch device they show as they are; elsewhere a known
 * term is translated through a string resource named "translate_" + the term in lower case with
 * every other character than a-z and 0-9 as "_" (e.g. "Opmerking" -> R.string.translate_opmerking),
 * see res/values/strings_translate.xml. Unknown text is returned unchanged.
 */
public class LanguageHelper {

    public static String Translate(String text, Context context) {
        // Null and blank text are returned as they are.
        if (text == null || text.trim().length() == 0)
            return text;

        // Only the language is compared, so nl_BE keeps the Dutch text too.
        if ("nl".equals(context.getResources().getConfiguration().locale.getLanguage()))
            return text;

        String name = "translate_" + text.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
        // getIdentifier gives 0 for an unknown name, and the text is then returned unchanged.
        int id = context.getResources().getIdentifier(name, "string", R.class.getPackage().getName());
        return id == 0 ? text : context.getString(id);
    }
}
