/*
 * Picks the icon for one launcher activity. The "pref_icon_pack" preference is read once, when the
 * object is built. With the default "StandardValue" the activity's own icon is used. Any other
 * value is taken as a package name: that package's appfilter XML is scanned for the activity's
 * component string, and the drawable it names is loaded. Every miss falls back to the activity's
 * own icon, and an unknown activity falls back to the system default icon.
 */
package com.valmebex.easy.gridlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Gives each launcher activity its icon: its own with "Standard", or the chosen icon pack's where
 * the pack's res/xml/appfilter maps "ComponentInfo{pkg/cls}" to one of its drawables.
 */
public class IconsHandler {
    private PackageManager manager;
    /**
     * Fixed for the life of the object, so a changed setting only takes effect through a new
     * IconsHandler.
     */
    private String iconPack;

    public IconsHandler(Context ctx) {
        manager = ctx.getPackageManager();
        iconPack = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_icon_pack", "StandardValue");
    }

    /**
     * Tries three sources in turn: the pack drawable, then the activity's icon, then the default
     * icon. For example, a pack that maps only Alpha gives Alpha its drawable and leaves Zebra
     * with its own icon.
     */
    public Drawable getDrawableIconForPackage(ComponentName component) {
        if (!"StandardValue".equals(iconPack)) {
            try {
                Resources packResources = manager.getResourcesForApplication(iconPack);
                String drawableName = findDrawableName(packResources, component.toString());
                // A drawable name the pack does not define also gives id 0, so it falls back to
                // the activity's own icon, just as a missing mapping does.
                int id = drawableName == null ? 0 : packResources.getIdentifier(drawableName, "drawable", iconPack);
                if (id != 0) return packResources.getDrawable(id, null);
            } catch (PackageManager.NameNotFoundException e) {
                // The pack is gone: the activity keeps its own icon.
            }
        }
        try {
            return manager.getActivityIcon(component);
        } catch (PackageManager.NameNotFoundException e) {
            return manager.getDefaultActivityIcon();
        }
    }

    /**
     * Scans linearly and the first matching item wins. The match is an exact comparison with the
     * full "ComponentInfo{pkg/cls}" string. Returns null when there is no appfilter, no match, or
     * the XML cannot be parsed.
     */
    private String findDrawableName(Resources packResources, String component) {
        int id = packResources.getIdentifier("appfilter", "xml", iconPack);
        if (id == 0) return null;
        XmlResourceParser parser = packResources.getXml(id);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())
                        && component.equals(parser.getAttributeValue(null, "component"))) {
                    return parser.getAttributeValue(null, "drawable");
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // An unreadable appfilter maps nothing.
        } finally {
            // Runs on every path, including the early return from inside the loop.
            parser.close();
        }
        return null;
    }
}
