/*
 * Wraps the candidates of a generation result and exposes the first candidate's first text part as
 * text. A warning is logged whenever that choice finds no candidate or no text, or skips other
 * data.
 */
package com.google.ai.edge.aicore

import android.util.Log

public class GenerateContentResponse(public val candidates: List<Candidate>) {
 /**
  * Computed once on first access, then cached; null when there are no candidates or the first
  * candidate has no TextPart.
  */
 public val text: String? by lazy { firstTextPart()?.text }

 private fun firstTextPart(): TextPart? {
  if (candidates.isEmpty()) {
   warn("No candidates were found, but was asked to get a candidate.")
   return null
  }
  val candidate = candidates.first()
  // partition keeps the original order, so the TextPart returned below is the earliest one in the
  // list.
  val (textParts, nonTextParts) = candidate.content.parts.partition { it is TextPart }
  if (textParts.isEmpty()) {
   if (nonTextParts.isNotEmpty()) {
    warn("We didn't find any TextPart, but we did find other part types.")
   }
   return null
  } else if (textParts.size > 1) {
   warn("Multiple TextPart were found, returning the first one.")
  } else if (nonTextParts.isNotEmpty()) {
   warn("Returning the only TextPart found, but other part types were present as well.")
  }
  return textParts.first() as TextPart
 }

 private fun warn(message: String) {
  Log.w(tag, message)
 }

 private companion object {
  const val tag: String = "GenerateContentResponse"
 }
}
