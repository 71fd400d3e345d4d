package com.priralin.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;

public class StringHelper {
    /**
     * Naive implementation: inserts a non-breaking space between each pair of characters.
     *
     * @param value the text to space out
     * @return the spaced-out text with its scaled spaces, or the input itself if it is null or
     * shorter than two characters
     */
    public static CharSequence simpleKerning(String value) {
        if (value == null) {
            return null;
        } else if (value.length() < 2) {
            return value;
        }

        final int kerningValue = 5;
        SpannableStringBuilder spannable = new SpannableStringBuilder(value);
        // Walking from the end keeps lower indices in place as spaces are inserted. For example,
        // "abc" becomes a, space, b, space, c, with non-breaking spaces.
        for (int i = value.length() - 1; i >= 1; i--) {
            //Insert non-breaking space
            spannable.insert(i, "\u00A0");
            // The span covers only the space just inserted at index i.
            spannable.setSpan(
                    new ScaleXSpan(kerningValue),
                    i,
                    i + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
