/*
 * Provides string checks that treat null and whitespace-only text the same way, plus helpers that
 * wrap text in a span applying a style resource.
 */
package com.norlanex.link.common;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

public class TextHelper {
    public static boolean isBlank(String string) {
        // For example, null and "  " are both blank, while " a " is not.
        return null == string || string.trim().isEmpty();
    }

    public static boolean isNotBlank(String string) {
        return !isBlank(string);
    }

    public static SpannableString styledTextFromResource(Context context, int resourceId, int styleId) {
        return styledText(context,context.getString(resourceId),styleId);
    }

    public static SpannableString styledText(Context context, String text, int styleId) {
        SpannableString spannable;
        spannable = new SpannableString(text);

        TextAppearanceSpan span = new TextAppearanceSpan(
                context, styleId);
        // The span covers the whole text, from 0 to its length, with no span flags.
        spannable.setSpan(span, 0, text.length(), 0);

        return spannable;
    }

}
