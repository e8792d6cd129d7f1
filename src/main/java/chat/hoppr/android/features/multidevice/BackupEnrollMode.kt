/*
 * Names the two directions of backup enrollment: export or import.
 */
package chat.hoppr.android.features.multidevice

enum class BackupEnrollMode { Export, Import }
