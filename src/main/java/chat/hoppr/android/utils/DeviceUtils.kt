/*
 * Decides whether the device counts as a tablet by checking four signals, and any one of them is
 * enough: a physical diagonal worked out from the display metrics, the large and xlarge
 * screen-size buckets, and a smallest width of 600 dp.
 */
package chat.hoppr.android.utils

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import kotlin.math.sqrt

object DeviceUtils {


    fun isTablet(context: Context): Boolean {
        val wm = ContextCompat.getSystemService(context, WindowManager::class.java)
        val displayMetrics = DisplayMetrics().apply {
            @Suppress("DEPRECATION")
            wm?.defaultDisplay?.getMetrics(this)
        }


        // Pixels divided by dots per inch gives inches. For example, a 1200x1920 panel at 240 dpi
        // on both axes is 5 by 8 inches, which is about 9.4 inches across the diagonal and passes
        // the 7-inch test.
        val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi
        val diagonalInches = sqrt((widthInches * widthInches) + (heightInches * heightInches))


        val config = context.resources.configuration
        val isLargeScreen =
            (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val isXLargeScreen =
            (config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
        val smallestScreenWidthDp = context.resources.configuration.smallestScreenWidthDp


        return diagonalInches >= 7.0 || isLargeScreen || isXLargeScreen || smallestScreenWidthDp >= 600
    }
}
