/*
 * Settings screen whose fragment loads preferences from XML and then fills two list preferences at
 * runtime. The hidden-apps multi-select gets one entry per package that has a launcher activity,
 * and it stores the package names that HomeActivity filters by. The icon-pack list offers a
 * standard choice plus each package that answers the ADW launcher themes intent.
 */
package com.valmebex.easy.gridlauncher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingActivity extends PreferenceActivity {



    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        // The fragment goes into the window's root content container rather than into a view from
        // setting_layout.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();

    }

    @SuppressWarnings("deprecation")
    public static class MyPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            final PackageManager manager =  super.getActivity().getPackageManager();
            final Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            List<CharSequence> entries = new ArrayList<CharSequence>();
            List<CharSequence> entryValues = new ArrayList<CharSequence>();

            MultiSelectListPreference hidden_apps = (MultiSelectListPreference) findPreference("pref_hidden_apps");
            List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);

            // Sorting by package name puts each package's activities side by side, and the
            // contains check below keeps only the first. Each package therefore appears once,
            // labelled by that first activity.
            Collections.sort(availableActivities, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo info1, ResolveInfo info2) {
                    return info1.activityInfo.packageName.compareTo(info2.activityInfo.packageName);
                }
            });
            for (ResolveInfo ri : availableActivities) {
                if (!entryValues.contains(ri.activityInfo.packageName)) {
                    entries.add(ri.activityInfo.loadLabel(manager));
                    entryValues.add(ri.activityInfo.packageName);
                }
            }
            // Entries and values are built in step, so index n of one matches index n of the
            // other. The preference saves the chosen values, which are package names, under
            // pref_hidden_apps.
            hidden_apps.setEntries(entries.toArray(new CharSequence[entries.size()]));
            hidden_apps.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));


            List<CharSequence> entriesIconPacks = new ArrayList<CharSequence>();
            List<CharSequence> entryValuesIconPacks = new ArrayList<CharSequence>();

            ListPreference icon_packs = (ListPreference) findPreference("pref_icon_pack");
            // GET_META_DATA also loads each match's manifest metadata, but only the label and
            // package name are used here.
            List<ResolveInfo> adwlauncherthemes = manager.queryIntentActivities(new Intent("org.adw.launcher.THEMES"),PackageManager.GET_META_DATA);

            // The first choice is a fixed standard option, and every later value is an icon pack's
            // package name.
            entriesIconPacks.add("Standard");
            entryValuesIconPacks.add("StandardValue");

            for (ResolveInfo ri2 : adwlauncherthemes) {
                entriesIconPacks.add(ri2.activityInfo.loadLabel(manager));
                entryValuesIconPacks.add(ri2.activityInfo.packageName);
            }
            icon_packs.setEntries(entriesIconPacks.toArray(new CharSequence[entriesIconPacks.size()]));
            icon_packs.setEntryValues(entryValuesIconPacks.toArray(new CharSequence[entryValuesIconPacks.size()]));
        }


    }

    private void exportSettings(){
        String packageName = getBaseContext().getPackageName();
        String settingsPath = "/data/data/" + packageName;
        String s = settingsPath + "/shared_prefs/" + packageName + "_preferences.xml";

    }
}
