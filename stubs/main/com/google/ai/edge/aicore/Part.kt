// Stand-in for the AICore SDK (not served by any registry here): the Part types that
// Content and GenerateContentResponse use.
package com.google.ai.edge.aicore

public interface Part

public class TextPart(public val text: String) : Part
