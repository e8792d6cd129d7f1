// Stand-in for the AICore SDK (not served by any registry here): the default callback
// executor of GenerationConfig, which posts each callback to the main thread.
package com.google.android.gms.internal.aicore

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

public object zzat {
 @JvmField
 public val zza: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
