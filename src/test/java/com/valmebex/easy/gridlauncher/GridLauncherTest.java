/*
 * Robolectric tests that run the real HomeActivity on a faked device. setUpDevice installs four
 * launcher activities through Start, two of them in the "org.example.mail" package, each with its
 * own flat colour icon, and serves a flat wallpaper. Each test commits its preferences before
 * startHome builds and idles the activity. It then reads the grid's adapter items and child views,
 * or drives them through the helpers below. iconColor relies on every icon being a ColorDrawable.
 */
package com.valmebex.easy.gridlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridLauncherTest {
    /**
     * Wallpaper colour served by Start.setWallpaper; the first grid test reads it back from the
     * background bitmap's first pixel.
     */
    private static final int WALLPAPER = Color.rgb(40, 60, 90);
    /**
     * Used both as the preference value that selects the pack and as the key of the pack's
     * resources in the shadow package manager.
     */
    private static final String PACK = "org.example.iconpack";

    private SharedPreferences preferences;
    private HomeActivity home;
    private GridView grid;

    @Before
    public void setUpDevice() throws Exception {
        // Zebra is installed first, so the alphabetical order seen in the grid comes from sorting,
        // not from the order of installation.
        Start.install("Zebra", "org.example.zebra", "org.example.zebra.Main", Color.RED);
        Start.install("Alpha", "org.example.alpha", "org.example.alpha.Main", Color.GREEN);
        Start.install("Mail", "org.example.mail", "org.example.mail.Inbox", Color.BLUE);
        Start.install("Mail Compose", "org.example.mail", "org.example.mail.Compose", Color.YELLOW);
        Start.setWallpaper(WALLPAPER);
        // These are the same default preferences that IconsHandler reads, so the values written
        // here reach the activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The icon pack app from target/pack.apk: answers org.adw.launcher.THEMES and serves its resources. */
    private void installIconPack() {
        AssetManager assets = new AssetManager();
        assets.addAssetPath(new File("target/pack.apk").getAbsolutePath());
        Resources app = RuntimeEnvironment.getApplication().getResources();
        // Registers the pack's resources under PACK so that IconsHandler's
        // getResourcesForApplication(PACK) gets resources built from target/pack.apk.
        ShadowPackageManager.resources.put(PACK, new Resources(assets, app.getDisplayMetrics(), app.getConfiguration()));
        // The activity has only a THEMES filter and no launcher filter. The settings test expects
        // it in the icon pack list under the label "Cyan Icons".
        Start.install("Cyan Icons", new ComponentName(PACK, PACK + ".Themes"), new IntentFilter("org.adw.launcher.THEMES"));
    }

    private ActivityController<HomeActivity> startHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        grid = home.findViewById(R.id.apps_grid);
        idle();
        return controller;
    }

    private void idle() {
        // Advances the paused main looper by one second, so messages posted with a delay inside
        // that time also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            labels.add(((AppDetail) grid.getItemAtPosition(i)).label.toString());
        }
        return labels;
    }

    private ImageView icon(int position) {
        // getChildAt indexes the views currently shown, so it matches the adapter position only
        // while the grid is scrolled to the top.
        return grid.getChildAt(position).findViewById(R.id.item_app_icon);
    }

    private int iconColor(int position) {
        // Works because Start.install gives ColorDrawable icons; an icon of any other drawable
        // type makes this cast throw ClassCastException.
        return ((ColorDrawable) icon(position).getDrawable()).getColor();
    }

    private void longPress(int position) {
        // Calls the listener directly instead of playing a touch gesture; the position is passed
        // as the id too.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    private void swipe(View view, float fromX, float toX) {
        // Both events use time 0 and y = 10, so only the horizontal distance from fromX to toX
        // differs between swipes.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridShowsEveryLauncherActivitySortedByLabelOverTheWallpaper() {
        startHome();
        // "Mail" sorts before "Mail Compose" because it is a prefix of it.
        assertEquals(Arrays.asList("Alpha", "Mail", "Mail Compose", "Zebra"), labels());
        ImageView background = home.findViewById(R.id.imageView);
        assertEquals(WALLPAPER, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void hiddenPackagesLeaveOutEveryActivityOfThem() {
        // The hidden set holds package names, so both Mail activities disappear together.
        preferences.edit().putStringSet("pref_hidden_apps", Collections.singleton("org.example.mail")).commit();
        startHome();
        assertEquals(Arrays.asList("Alpha", "Zebra"), labels());
    }

    @Test
    public void columnsFollowTheSettingsAndOrientation() {
        preferences.edit().putString("pref_cols", "3").putString("pref_cols_horizontal", "5").commit();
        startHome();
        assertEquals(3, grid.getNumColumns());

        preferences.edit().putBoolean("pref_auto_cols", true).commit();
        // Builds a second activity with auto columns on, which is expected to give 7 columns and
        // ignore the pref_cols value of 3.
        startHome();
        assertEquals(7, grid.getNumColumns());

        preferences.edit().putBoolean("pref_auto_cols", false).commit();
        // Only activities built after this call see landscape, and they are expected to use
        // pref_cols_horizontal (5).
        RuntimeEnvironment.setQualifiers("+land");
        startHome();
        assertEquals(5, grid.getNumColumns());
    }

    @Test
    public void iconsAreScaledByTheSetting() {
        startHome();
        // No scaling preference is set, so this checks the default of 0.7.
        assertEquals(0.7f, icon(0).getScaleX(), 0.001f);
    }

    @Test
    public void iconScalingOfZeroGivesHalfSize() {
        preferences.edit().putString("pref_icon_scaling", "0").commit();
        startHome();
        assertEquals(0.5f, icon(0).getScaleX(), 0.001f);
    }

    @Test
    public void standardIconsAreEachActivitysOwn() {
        startHome();
        // Positions 0 to 2 are Alpha, Mail and Mail Compose. The last two share a package but have
        // different colours, so icons are looked up per activity, not per package.
        assertEquals(Color.GREEN, iconColor(0));
        assertEquals(Color.BLUE, iconColor(1));
        assertEquals(Color.YELLOW, iconColor(2));
    }

    @Test
    public void iconPackGivesItsMappedIconsAndOwnIconsElsewhere() {
        installIconPack();
        preferences.edit().putString("pref_icon_pack", PACK).commit();
        startHome();
        // The pack maps Alpha to a cyan drawable; Zebra at position 3 is not mapped and keeps its
        // red icon.
        assertEquals(0xFF00FFFF, iconColor(0));
        assertEquals(Color.RED, iconColor(3));

        // A package that is not installed raises NameNotFoundException in IconsHandler, which
        // leads back to the activity's own icon.
        preferences.edit().putString("pref_icon_pack", "org.example.gone").commit();
        startHome();
        assertEquals(Color.GREEN, iconColor(0));
    }

    @Test
    public void tapStartsTheTappedActivity() {
        startHome();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.mail", "org.example.mail.Inbox"), started.getComponent());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.mail", "org.example.mail.Compose"), started.getComponent());
    }

    @Test
    public void hideAddsThePackageToACopyOfTheHiddenSetAndDropsItAtOnce() {
        startHome();
        longPress(0);
        View overlay = home.findViewById(R.id.app_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        home.findViewById(R.id.btn_hide_app).performClick();
        // After hiding, position 0 is Alpha, so its package is the only one stored.
        assertEquals(Collections.singleton("org.example.alpha"), preferences.getStringSet("pref_hidden_apps", null));
        assertEquals(Arrays.asList("Mail", "Mail Compose", "Zebra"), labels());
        // Hiding leaves the overlay in the layout as INVISIBLE, whereas tapping empty space
        // removes it altogether.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        idle();
        // After the first hide the grid is Mail, Mail Compose, Zebra, so position 2 is Zebra. The
        // check below expects alpha to still be in the set.
        longPress(2);
        home.findViewById(R.id.btn_hide_app).performClick();
        assertEquals(new HashSet<>(Arrays.asList("org.example.alpha", "org.example.zebra")),
                preferences.getStringSet("pref_hidden_apps", null));
        assertEquals(Arrays.asList("Mail", "Mail Compose"), labels());
    }

    @Test
    public void uninstallAsksTheSystemToRemoveThePackage() {
        startHome();
        // Position 2 is Mail Compose, so the uninstall targets its whole package, which Mail
        // shares.
        longPress(2);
        home.findViewById(R.id.btn_delete_app).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.getAction());
        assertEquals("package:org.example.mail", started.getDataString());
    }

    @Test
    public void tapOnEmptySpaceClosesTheOverlayAndLongPressOpensSettings() {
        startHome();
        longPress(0);
        View base = home.findViewById(R.id.baseLayout);
        base.performClick();
        assertNull(home.findViewById(R.id.app_overlay));
        base.performLongClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipesSlideTheWidgetPanelInAndOut() {
        startHome();
        View strip = home.findViewById(R.id.right_scroll);
        View panel = home.findViewById(R.id.widgetPanel);
        Point display = new Point();
        home.getWindowManager().getDefaultDisplay().getSize(display);
        // The three swipes depend on each other's results. A 5-pixel drag on the strip is expected
        // to leave x at 9999, a 200-pixel drag left brings the panel to 0, and a 200-pixel drag
        // right on the panel itself moves it to the display width.
        swipe(strip, 300, 295);
        assertEquals(9999f, panel.getX(), 0);
        swipe(strip, 300, 100);
        assertEquals(0f, panel.getX(), 0);
        swipe(panel, 100, 300);
        assertEquals(display.x, panel.getX(), 0);
    }

    @Test
    public void backKeepsTheHomeScreenAndTheMenuInflates() {
        startHome();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertTrue(home.onCreateOptionsMenu(new RoboMenu(home)));
    }

    @Test
    public void settingsListPackagesOnceAndIconPacksAndHomeAppliesThemOnResume() {
        installIconPack();
        ActivityController<HomeActivity> homeController = startHome();
        // Takes the home screen into the background, so that the restart below comes back to it as
        // a user returning from settings would.
        homeController.pause().stop();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        MultiSelectListPreference hidden = (MultiSelectListPreference) fragment.findPreference("pref_hidden_apps");
        // Mail's two activities give one entry, because the list holds one value per package.
        assertEquals(Arrays.asList("org.example.alpha", "org.example.mail", "org.example.zebra"),
                Arrays.asList(hidden.getEntryValues()));
        assertEquals("Alpha", hidden.getEntries()[0].toString());
        ListPreference packs = (ListPreference) fragment.findPreference("pref_icon_pack");
        // "Standard" is listed first with the value "StandardValue", which IconsHandler treats as
        // no pack. The THEMES activity follows, with its package as the value.
        assertEquals(Arrays.asList("Standard", "Cyan Icons"), Arrays.asList(packs.getEntries()));
        assertEquals(Arrays.asList("StandardValue", PACK), Arrays.asList(packs.getEntryValues()));

        // setValues stores the set in the shared preferences, so the resumed home screen below
        // reads the change without a new activity being built.
        hidden.setValues(Collections.singleton("org.example.zebra"));
        homeController.restart().start().resume();
        idle();
        assertEquals(Arrays.asList("Alpha", "Mail", "Mail Compose"), labels());
    }
}
