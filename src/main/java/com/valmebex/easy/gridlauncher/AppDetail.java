/*
 * Holds one launchable activity's label, package name and class name; getIcon asks IconsHandler
 * for an icon keyed by the component those names form.
 */
package com.valmebex.easy.gridlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;

public class AppDetail {

    CharSequence label;
    CharSequence name;
    CharSequence activityName;
    Drawable icon;

    public Drawable getIcon (Context ctx)
    {
        IconsHandler ico = new IconsHandler(ctx);
        return ico.getDrawableIconForPackage(new ComponentName(name.toString(), activityName.toString()));
    }
}
