/*
 * Holds an integer role and an ordered list of parts, built only through Builder, which gathers
 * parts in insertion order and then hands its role and list to the private constructor.
 */
package com.google.ai.edge.aicore

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

public class Content private constructor(
 public @get:Role val role: Int = 0,
 public val parts: List<Part>,
) {

 @Retention(AnnotationRetention.RUNTIME)
 public annotation class Role {
  public companion object {
   public const val USER: Int = 0
   public const val MODEL: Int = 1
  }
 }

 public class Builder {
  /**
   * Defaults to USER (0) unless set before build.
   */
  @Role public var role: Int = 0
  public var parts: MutableList<Part> = mutableListOf()

  /**
   * Returns the same builder so calls can be chained.
   */
  public fun <T : Part> addPart(data: T): Builder = apply { parts.add(data) }

  public fun addText(text: String): Builder = addPart(TextPart(text))

  public fun build(): Content = Content(role, parts)
 }

 public companion object {
  public fun builder(): Builder = Builder()
 }
}
