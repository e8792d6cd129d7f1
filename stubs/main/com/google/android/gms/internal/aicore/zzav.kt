// Stand-in for the AICore SDK (not served by any registry here): the SDK's internal failure,
// carrying the kind of failure (zze) and its error code (zzf).
package com.google.android.gms.internal.aicore

public class zzav(
 message: String?,
 cause: Throwable?,
 private val kind: Int,
 private val errorCode: Int,
) : Exception(message, cause) {
 public fun zze(): Int = kind

 public fun zzf(): Int = errorCode
}
