package chat.hoppr.android.features.messageedit

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Single revision event for an edited chat message.
 *
 * `originalMessageId` is the id of the message being edited;
 * `newBody` is the body after this revision and `editedAt` when it
 * was applied.
 */
@Parcelize
data class MessageEdit(
    val id: String,
    val originalMessageId: String,
    val revisionIndex: Int,
    val newBody: String,
    val editedAt: Long,
    val author: String,
) : Parcelable
