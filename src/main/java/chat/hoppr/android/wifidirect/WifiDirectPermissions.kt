/*
 * Chooses the Wi-Fi Direct runtime permissions for the running Android version, then checks them
 * against the given context and supplies user-facing text for each one. REQUIRED is computed once,
 * and allGranted and missing are two views of the same per-permission check.
 */
package chat.hoppr.android.wifidirect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Permission set for Wi-Fi Direct on each API range.
 *
 * Wi-Fi Direct requires `ACCESS_WIFI_STATE` + `CHANGE_WIFI_STATE`
 * everywhere; on API 33+ we additionally need `NEARBY_WIFI_DEVICES`. On
 * older APIs `ACCESS_FINE_LOCATION` is required instead.
 */
public object WifiDirectPermissions {
    /**
     * Evaluated once, when the object is first used. The two arrays differ only in their third
     * entry.
     */
    public val REQUIRED: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }

    /**
     * Returns true only if every entry in REQUIRED is granted.
     */
    public fun allGranted(appContext: Context): Boolean =
        REQUIRED.all {
            ContextCompat.checkSelfPermission(appContext, it) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * Keeps the order of REQUIRED and returns an empty list when everything is granted, which
     * makes it suitable for passing straight to a permission request.
     */
    public fun missing(appContext: Context): List<String> =
        REQUIRED.filter {
            ContextCompat.checkSelfPermission(appContext, it) !=
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * Any permission string not listed here, including one outside REQUIRED, gets the generic
     * text.
     */
    public fun rationale(perm: String): String =
        when (perm) {
            Manifest.permission.NEARBY_WIFI_DEVICES ->
                "Hoppr uses the nearby devices permission to discover other phones over Wi-Fi Direct without needing your location."
            Manifest.permission.ACCESS_FINE_LOCATION ->
                "On this version of Android, scanning for nearby Wi-Fi Direct devices requires location access. Hoppr never stores or shares your location."
            Manifest.permission.CHANGE_WIFI_STATE ->
                "Hoppr needs to start and stop Wi-Fi Direct so your phone can find and talk to other Hoppr users around you."
            Manifest.permission.ACCESS_WIFI_STATE ->
                "Hoppr needs to read the Wi-Fi state so it can tell when a direct connection to a nearby phone is available."
            else ->
                "This permission is required for Hoppr to communicate with nearby devices over Wi-Fi Direct."
        }
}
