/*
 * Switches the app's launcher entry between two activity aliases by enabling one and disabling the
 * other through PackageManager. apply picks the direction from the stealth flag. Each change goes
 * through setAliasEnabled, which reads the current state first and writes only when it differs.
 */
package chat.hoppr.android.features.stealth

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object StealthLauncherAlias {
    private const val PACKAGE = "chat.hoppr.android"

    const val MAIN_ALIAS = "$PACKAGE.MainActivityAlias"

    const val UTILITY_ALIAS = "$PACKAGE.UtilityAlias"

    fun applyUtility(context: Context) {
        setAliasEnabled(context, MAIN_ALIAS, false)
        setAliasEnabled(context, UTILITY_ALIAS, true)
    }

    fun applyMain(context: Context) {
        setAliasEnabled(context, UTILITY_ALIAS, false)
        setAliasEnabled(context, MAIN_ALIAS, true)
    }

    fun apply(context: Context, stealth: Boolean) {
        if (stealth) applyUtility(context) else applyMain(context)
    }

    private fun setAliasEnabled(context: Context, aliasFqn: String, enabled: Boolean) {
        val pm = context.packageManager
        // Both aliases are resolved against the fixed PACKAGE name, not against
        // context.packageName.
        val component = ComponentName(PACKAGE, aliasFqn)
        val newState = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        // Skip-if-already-applied guard. With `newState == currentState` there is nothing to do, and we
        // avoid a redundant PackageManager write.
        val currentState = runCatching { pm.getComponentEnabledSetting(component) }
            .getOrDefault(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
        if (currentState == newState) return
        // A failed write is ignored, and callers get no signal of it.
        runCatching {
            // DONT_KILL_APP asks the system not to stop the running process when the component
            // state changes.
            pm.setComponentEnabledSetting(component, newState, PackageManager.DONT_KILL_APP)
        }
    }
}
