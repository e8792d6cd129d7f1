/*
 * Pairs one generated Content with an optional integer finish reason, meant to hold one of the
 * FinishReason constants.
 */
package com.google.ai.edge.aicore

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

public class Candidate(
 public val content: Content,
 public @get:FinishReason val finishReason: Int? = null,
) {
 @Retention(AnnotationRetention.RUNTIME)
 public annotation class FinishReason {
  public companion object {
   public const val STOP: Int = 0
   public const val MAX_TOKENS: Int = 1
   public const val CUSTOM_STOP_TOKENS: Int = 2
  }
 }
}
