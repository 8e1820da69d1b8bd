/*
 * Device fakes shared with GridLauncherTest, plus a run that prints a real home screen and saves a
 * picture of it. The three-argument install registers an activity, its label and an intent filter
 * on the shadow package manager. The four-argument install adds a launcher filter and a colour
 * icon on top of that. setWallpaper registers a proxied wallpaper binder. All of these must run
 * before HomeActivity is built, because they change the device the activity queries. start() calls
 * them from the -Dapps list and then reads and draws the grid.
 */
package com.valmebex.easy.gridlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.IWallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * The start: plays the phone around the launcher on Robolectric. It installs the launcher apps
 * given as -Dapps="Label=package,...", each with a plain coloured icon, sets a plain wallpaper,
 * starts the real HomeActivity, prints the grid's labels and column count and writes the screen
 * to target/home.png. Run it with: mvn -B test -Dtest=Start -Dapps="Mail=org.example.mail,..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Installs one activity on the device, with its label, answering the given filter. */
    static ShadowPackageManager install(String label, ComponentName component, IntentFilter filter) {
        ShadowPackageManager device = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The label is set directly on the ActivityInfo, so no string resource is needed.
        // Installing the same component again keeps the existing info and only changes the label.
        device.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        device.addIntentFilterForActivity(component, filter);
        return device;
    }

    /** Installs one launcher activity on the device, with a plain icon of the given colour. */
    static void install(String label, String packageName, String className, int color) {
        ComponentName component = new ComponentName(packageName, className);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Icons are keyed by component, so two activities in one package keep separate colours.
        install(label, component, launcher).addActivityIcon(component, new ColorDrawable(color));
    }

    /**
     * The device's wallpaper service: Robolectric's own answers no wallpaper, so this one serves a
     * plain image of the given colour to WallpaperManager.
     */
    static void setWallpaper(int color) throws IOException {
        Bitmap wallpaper = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(color);
        File file = File.createTempFile("wallpaper", ".png");
        // The file stays on disk until the JVM exits, so every later getWallpaperWithFeature call
        // can still open it.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the colour is read back exactly.
            wallpaper.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The proxy answers every method of the interface. The two methods named below get real
        // answers, and every other method returns the default value for its return type.
        IWallpaperManager service = (IWallpaperManager) Proxy.newProxyInstance(Start.class.getClassLoader(),
                new Class<?>[] {IWallpaperManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("isWallpaperSupported")) return true;
                    if (method.getName().equals("getWallpaperWithFeature")) {
                        // Methods are matched by name only, so every overload gets this answer,
                        // and each call opens a new read-only descriptor.
                        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                    return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                });
        // Registered under WALLPAPER_SERVICE, so the WallpaperManager the activity uses talks to
        // this proxy.
        ShadowServiceManager.addBinderService(Context.WALLPAPER_SERVICE, IWallpaperManager.class, service);
    }

    @Test
    public void start() throws IOException {
        // Without -Dapps, three apps are installed. An entry with no "=" makes app[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] apps = System.getProperty("apps",
                "Mail=org.example.mail,Clock=org.example.clock,Browser=org.example.browser").split(",");
        for (int i = 0; i < apps.length; i++) {
            String[] app = apps[i].split("=");
            // Hues are spread evenly around the colour wheel: three apps get hues 0, 120 and 240.
            install(app[0], app[1], app[1] + ".Main",
                    Color.HSVToColor(new float[] {360f * i / apps.length, 0.7f, 0.9f}));
        }
        setWallpaper(Color.rgb(40, 60, 90));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs only the work already due, without moving the clock as the test's idleFor does.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.apps_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println(((AppDetail) grid.getItemAtPosition(i)).label);
        }
        System.out.println("columns: " + grid.getNumColumns());

        View screen = home.getWindow().getDecorView();
        // Needs the decor view to be laid out already; a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/home.png");
    }
}
