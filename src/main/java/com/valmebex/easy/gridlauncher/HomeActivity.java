/*
 * Home screen that shows every launcher activity the user has not hidden, sorted by label, in a
 * grid over the current wallpaper. Preferences feed each step: the hidden-package set filters the
 * list, and the column counts and icon scale shape the grid. Tapping a cell starts that activity.
 * Long-pressing a cell opens an overlay whose buttons hide its package or ask to uninstall it.
 * Long-pressing the background opens SettingActivity, and a strip on the right edge turns
 * horizontal swipes into sliding a widget panel in or out.
 */
package com.valmebex.easy.gridlauncher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeActivity extends Activity {
    private PackageManager manager;
    /**
     * The adapter and the click listeners share this list, so a grid position indexes it directly;
     * getApps replaces it with a new list rather than clearing it.
     */
    private List<AppDetail> apps;
    private GridView grid;
    private RelativeLayout layout;
    private SharedPreferences preferences;
    private FrameLayout widgetPanel;
    private FrameLayout scrollRight;
    private View appOverlayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Window w = getWindow();
        w.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Order matters here: preferences must exist before loadApps reads the hidden set, and
        // apps must exist before loadGrid builds its adapter. loadWallpaper assigns the layout
        // field, which handleConfig then uses.
        loadSettings();
        loadApps();
        loadGrid();
        loadWallpaper();
        handleGridActions();
        handleWidgetPanel();
        handleConfig();
    }

    /**
     * Left empty so the back key does not leave the home screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    private void handleConfig() {
        // A tap on the background dismisses the app overlay, and a long press opens the settings
        // screen.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAppOverlay();
            }
        });
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showConfig();
                return true;
            }
        });
    }

    public void showConfig() {
        startActivity(new Intent(this, SettingActivity.class));
    }


    private void handleWidgetPanel() {
        widgetPanel = findViewById(R.id.widgetPanel);
        // Parks the panel far to the right, off screen, until a right-to-left swipe slides it into
        // view.
        widgetPanel.setX(9999);

        scrollRight = findViewById(R.id.right_scroll);
        // Only this strip listens for swipes, and each swipe builds a WidgetPanelManager that
        // moves the panel.
        scrollRight.setOnTouchListener(new SwipeDetector(this));
    }

    private void loadWallpaper() {
        // Also assigns the layout field that handleConfig and the overlay methods depend on.
        layout = findViewById(R.id.baseLayout);
        ImageView background = findViewById(R.id.imageView);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        // The system wallpaper drawable goes into the background ImageView, and each resume loads
        // it again.
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();

        background.setImageDrawable(wallpaperDrawable);
    }

    private void loadGrid() {
        grid = findViewById(R.id.apps_grid);

        // Adapter: You need three parameters 'the context, id of the layout (it will be where the data is shown),
        // and the array that contains the data
        ArrayAdapter<AppDetail> adapter = new ArrayAdapter<AppDetail>(this, R.layout.list_item, apps) {

            // Reuses a recycled row when one is passed, fetches the icon again through
            // AppDetail.getIcon on every call, and then applies the preferred scale.
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflate the layout for each list row
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item, null);
                }
                //Load icon
                ImageView appIcon = convertView.findViewById(R.id.item_app_icon);
                appIcon.setImageDrawable(apps.get(position).getIcon(getApplicationContext()));
                //Scale icon
                scaleIcon(appIcon);

                return convertView;
            }
        };
        grid.setAdapter(adapter);
        // With auto columns off, the count comes from the portrait or landscape preference string,
        // defaulting to 7; for example, pref_cols "5" in portrait gives five columns. A
        // non-numeric string makes parseInt throw. With auto columns on, the grid is fixed at 7.
        if (!preferences.getBoolean("pref_auto_cols", false)) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                grid.setNumColumns(Integer.parseInt(preferences.getString("pref_cols", "7")));
            } else {
                grid.setNumColumns(Integer.parseInt(preferences.getString("pref_cols_horizontal", "7")));
            }
        } else {
            grid.setNumColumns(7);
        }

    }

    private void scaleIcon(ImageView appIcon) {
        // Fallback used when the preference parses to zero or less: "0" gives 0.5, "1.2" gives
        // 1.2, and an unset preference gives 0.7.
        float scale = 0.5f;
        float preferenceScaling = Float.parseFloat(preferences.getString("pref_icon_scaling", "0.7"));
        if (preferenceScaling > 0) scale = preferenceScaling;
        appIcon.setScaleX(scale);
        appIcon.setScaleY(scale);
    }

    private void loadApps() {
        // getApps returns the field list itself, so sorting this local reference orders what the
        // grid shows.
        List<AppDetail> apps = getApps();
        // Sorting the list
        Collections.sort(apps, new Comparator<AppDetail>() {
            @Override
            public int compare(AppDetail info1, AppDetail info2) {
                // Plain String order, so it is case-sensitive: "Zoom" sorts before "alarm".
                return info1.label.toString().compareTo(info2.label.toString());
            }
        });
    }

    /**
     * Rebuilds the apps field from scratch with one entry per launcher activity, so a package with
     * two launcher activities yields two cells.
     */
    private List<AppDetail> getApps() {
        manager = getPackageManager();
        apps = new ArrayList<AppDetail>();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // Null until the user first hides an app. Entries are package names, so hiding one hides
        // every launcher activity of that package.
        Set<String> hiddenApps = preferences.getStringSet("pref_hidden_apps", null);

        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);

        for (ResolveInfo ri : availableActivities) {
            if (hiddenApps != null && hiddenApps.contains(ri.activityInfo.packageName)) continue;
            AppDetail app = new AppDetail();
            app.label = ri.loadLabel(manager);
            app.name = ri.activityInfo.packageName;
            app.icon = ri.activityInfo.loadIcon(manager);
            app.activityName = ri.activityInfo.name;
            apps.add(app);
        }
        return apps;
    }

    private void handleGridActions() {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // Position indexes the same list the adapter shows. The package's launch intent is
                // pointed at the tapped activity, so each launcher activity of a package can start.
                Intent i = manager.getLaunchIntentForPackage(apps.get(pos).name.toString());
                i.setClassName(apps.get(pos).name.toString(), apps.get(pos).activityName.toString());
                startActivity(i);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured for the button listeners below. They are registered again on every long
                // press, so they act on the most recently pressed cell.
                final String packageName = apps.get(position).name.toString();
                showAppOverlay(view);
                Button hideApp = appOverlayView.findViewById(R.id.btn_hide_app);
                hideApp.setContentDescription(packageName);
                hideApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Set<String> hiddenApps = preferences.getStringSet("pref_hidden_apps", null);
                        if (hiddenApps == null) {
                            hiddenApps = new HashSet<>();
                            hiddenApps.add(packageName);
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putStringSet("pref_hidden_apps", hiddenApps);
                            edit.apply();
                        } else {
                            // The stored set must not be modified in place; save a copy instead
                            Set<String> newSetOfHiddenApps = new HashSet<>(hiddenApps);
                            newSetOfHiddenApps.add(packageName);
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putStringSet("pref_hidden_apps", newSetOfHiddenApps);
                            edit.apply();
                        }
                        // Rebuilds the list and grid so the hidden package's cells disappear at
                        // once. The overlay is only made invisible, so the next long press can
                        // reuse it.
                        loadSettings();
                        loadApps();
                        loadGrid();
                        appOverlayView.setVisibility(View.INVISIBLE);
                    }
                });

                Button deleteApp = appOverlayView.findViewById(R.id.btn_delete_app);
                deleteApp.setContentDescription(packageName);
                deleteApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        appOverlayView.setVisibility(View.INVISIBLE);

                        // The grid is not rebuilt here; onResume reloads the list when this
                        // activity comes back to the foreground.
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName));
                        startActivity(uninstallIntent);
                    }
                });

                return true;
            }
        });
    }

    private void showAppOverlay(View view) {
        // The overlay is inflated and added to the base layout once, then moved and shown again on
        // later long presses.
        if (appOverlayView == null) {
            appOverlayView = getLayoutInflater().inflate(R.layout.app_overlay, null);
            layout.addView(appOverlayView);
        }
        // Offsets in pixels from the pressed cell's position: 90 to the left and 350 down. For
        // example, a cell at (200, 100) puts the overlay at (110, 450).
        appOverlayView.setX(view.getX() - 90);
        appOverlayView.setY(view.getY() + 350);

        appOverlayView.setVisibility(View.VISIBLE);
    }

    private void hideAppOverlay() {
        // Clearing the reference makes the next long press inflate and add a new overlay.
        appOverlayView = null;
        layout.removeView(layout.findViewById(R.id.app_overlay));
    }

    private void loadSettings() {
        // Translucent status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Every load method reads this field, so this must run before any of them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
        loadWallpaper();
        loadApps();
        loadGrid();
        grid.invalidate();
    }

}
