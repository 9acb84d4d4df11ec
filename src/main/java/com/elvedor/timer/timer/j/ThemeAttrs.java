/*
 * Looks up an attribute in the context's theme, following references, and returns it as a
 * TypedValue. The second method uses this to look up colorPrimary.
 */
package com.elvedor.timer.timer.j;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.elvedor.timer.timer.R;

public class ThemeAttrs {
    public static TypedValue resolveThemeAttr(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        return typedValue;
    }

    public static TypedValue resolveThemeColor(Context context) {
        return resolveThemeAttr(context, R.attr.colorPrimary);
    }
}
