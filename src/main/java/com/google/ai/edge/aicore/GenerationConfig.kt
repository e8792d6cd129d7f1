/*
 * Holds the settings for a generation request: a required Android Context, an executor that runs
 * work, another that delivers callbacks, and optional sampling and output limits. Callers set
 * Builder fields directly and then call build, which passes them into the config unchanged and
 * fails when no context was set.
 */
package com.google.ai.edge.aicore

import android.content.Context
import com.google.android.gms.internal.aicore.zzat
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

public class GenerationConfig
private constructor(
 public val context: Context,
 public val workerExecutor: ExecutorService,
 public val callbackExecutor: Executor,
 public val temperature: Float?,
 public val topK: Int?,
 public val candidateCount: Int?,
 public val maxOutputTokens: Int?,
 public val stopSequence: List<String>?,
) {

 public class Builder {
  public var context: Context? = null
  /**
   * Each Builder creates its own cached thread pool, even if the caller later replaces it.
   */
  public var workerExecutor: ExecutorService = Executors.newCachedThreadPool()
  public var callbackExecutor: Executor = zzat.zza
  public var temperature: Float? = null
  public var topK: Int? = null
  public var candidateCount: Int? = null
  public var maxOutputTokens: Int? = null
  public var stopSequence: List<String>? = null

  public fun build(): GenerationConfig {
   // Throws IllegalStateException while context is still null; all other fields pass through as
   // they are, nulls included.
   return GenerationConfig(
    context
     ?: throw IllegalStateException("Context is required"),
    workerExecutor,
    callbackExecutor,
    temperature,
    topK,
    candidateCount,
    maxOutputTokens,
    stopSequence,
   )
  }

 }

 public companion object {

  public fun builder(): Builder = Builder()

 }

}
