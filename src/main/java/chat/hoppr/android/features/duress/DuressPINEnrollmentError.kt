/*
 * Exception carrying a message for duress PIN enrollment failures.
 */
package chat.hoppr.android.features.duress

class DuressPINEnrollmentError(message: String) : Exception(message)
