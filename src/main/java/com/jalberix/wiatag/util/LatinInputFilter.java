package com.jalberix.wiatag.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only Latin letters, digits and the underscore into a parameter name.
 */
public class LatinInputFilter implements InputFilter {
    public static final String allowedPattern = "[A-Za-z0-9_]+";

    public LatinInputFilter(Context context) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (String.valueOf(source.charAt(i)).matches(allowedPattern)) {
                kept.append(source.charAt(i));
            }
        }
        // null keeps the source as it is
        return kept.length() == end - start ? null : kept;
    }
}
