// Stand-in for the host: an empty class of SDK 36 that Robolectric 4.18.1's wallpaper shadow names
// and SDK 35 lacks. It is on the test class path only.
package android.app.wallpaper;

/**
 * Has no members, unlike the SDK class.
 */
public class WallpaperDescription {
}
