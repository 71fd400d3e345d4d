// Stand-in for the platform class android.app.wallpaper.WallpaperDescription (Android 16), which the
// SDK 35 platform jar lacks but Robolectric's WallpaperManager shadow names in its methods: without
// it, WallpaperManager cannot be loaded under Robolectric at SDK 35. Nothing at SDK 35 uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
