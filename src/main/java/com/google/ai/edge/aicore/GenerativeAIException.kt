/*
 * Defines the sealed exception type, which carries an integer error code alongside message and
 * cause, and the table of error code constants. The internal from function turns any Exception
 * into a subclass: a zzav is sorted by its kind into download, inference, preparation, connection
 * or unknown failures and keeps its own code, while any other exception becomes an unknown failure
 * that wraps it.
 */
package com.google.ai.edge.aicore

import com.google.android.gms.internal.aicore.zzav
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

public sealed class GenerativeAIException(
 message: String?,
 cause: Throwable? = null,
 @ErrorCode public val errorCode: Int,
) : Exception(message, cause) {

 @Retention(AnnotationRetention.RUNTIME)
 public annotation class ErrorCode {

  public companion object {
   public const val UNKNOWN: Int = 0
   public const val BAD_DATA: Int = 2
   public const val BAD_REQUEST: Int = 3
   public const val REQUEST_PROCESSING_ERROR: Int = 4
   public const val COMPUTE_ERROR: Int = 5
   public const val IPC_ERROR: Int = 6
   public const val CANCELLED: Int = 7
   public const val NOT_AVAILABLE: Int = 8
   public const val BUSY: Int = 9
   public const val SERVICE_PROCESSING_ERROR: Int = 10
   public const val RESPONSE_PROCESSING_ERROR: Int = 11
   public const val REQUEST_TOO_LARGE: Int = 12
   /**
    * The numbering has gaps: disk space uses 501 and binding or connection failures use the 600
    * range.
    */
   public const val NOT_ENOUGH_DISK_SPACE: Int = 501

   /**
    * Private codes still hold their numbers but are not exposed to callers.
    */
   private const val INTERNAL_ERROR: Int = 14
   public const val RESPONSE_GENERATION_ERROR: Int = 15
   private const val NOT_SUPPORTED: Int = 16
   private const val SUSPENDED_STATELESS: Int = 17

   public const val BINDING_FAILURE: Int = 601
   public const val SERVICE_DISCONNECTED: Int = 602
   public const val BINDING_DIED: Int = 603
   public const val NEEDS_SYSTEM_UPDATE: Int = 604
   public const val NULL_BINDING: Int = 605

   private const val SUSPENDED: Int = 13
  }
 }

 internal companion object {

  internal fun from(e: Exception): GenerativeAIException {
   return if (e is zzav) {
    // A null message becomes an empty string.
    val exceptionMessage = e.message ?: ""
    val cause = e.cause
    val errorCode = e.zzf()
    // zze() tells the kind of failure, zzf() carries the error code
    when (e.zze()) {
     // For example, kind 2 with code 15 yields an InferenceException whose errorCode is
     // RESPONSE_GENERATION_ERROR.
     1 -> DownloadException(exceptionMessage, cause, errorCode)
     2 -> InferenceException(exceptionMessage, cause, errorCode)
     3 -> PreparationException(exceptionMessage, cause, errorCode)
     4 -> ConnectionException(exceptionMessage, cause, errorCode)
     else -> UnknownException(exceptionMessage, cause, errorCode)
    }
   } else {
    val exceptionMessage = e.message ?: ""
    // Other exceptions carry no error code, so UNKNOWN is used and the original becomes the cause.
    UnknownException(exceptionMessage, e, ErrorCode.UNKNOWN)
   }
  }
 }
}
