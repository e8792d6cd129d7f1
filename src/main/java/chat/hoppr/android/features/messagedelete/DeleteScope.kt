/*
 * Scope of a message delete; only EVERYONE deletes are held to the seven-day age limit.
 */
package chat.hoppr.android.features.messagedelete

enum class DeleteScope { EVERYONE, LOCAL_ONLY }
