/*
 * Holds a decoy identity (a nickname, three private keys and sample messages) and flattens it into
 * an Android Parcel and back. writeToParcel and Creator.createFromParcel must agree on field
 * order: nickname, three key arrays, a message count, then each message.
 */
package chat.hoppr.android.features.duress

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class DuressProfile(
    // Decoy metadata: the nickname shown by the decoy profile
    val decoyNickname: String,
    // Decoy keys
    val decoyEd25519PrivKey: ByteArray,
    val decoyCurve25519PrivKey: ByteArray,
    val decoyNostrPrivKey: ByteArray,
    // Fake decoy messages
    val decoyMessages: List<DecoySampleMessage>,
) : Parcelable {
    override fun describeContents(): Int = 0

    // Keys are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DuressProfile) return false
        if (decoyNickname != other.decoyNickname) return false
        if (!decoyEd25519PrivKey.contentEquals(other.decoyEd25519PrivKey)) return false
        if (!decoyCurve25519PrivKey.contentEquals(other.decoyCurve25519PrivKey)) return false
        if (!decoyNostrPrivKey.contentEquals(other.decoyNostrPrivKey)) return false
        if (decoyMessages != other.decoyMessages) return false
        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field's hash. With a nickname hash of 2 and
        // an Ed25519 content hash of 5, the running value becomes 67. contentHashCode keeps this
        // consistent with the content-based equals.
        var result = decoyNickname.hashCode()
        result = result * 31 + decoyEd25519PrivKey.contentHashCode()
        result = result * 31 + decoyCurve25519PrivKey.contentHashCode()
        result = result * 31 + decoyNostrPrivKey.contentHashCode()
        result = result * 31 + decoyMessages.hashCode()
        return result
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // The write order here must match the read order in createFromParcel, field for field.
        dest.writeString(decoyNickname)
        dest.writeByteArray(decoyEd25519PrivKey)
        dest.writeByteArray(decoyCurve25519PrivKey)
        dest.writeByteArray(decoyNostrPrivKey)
        // The count goes first so the reader knows how many messages follow.
        dest.writeInt(decoyMessages.size)
        // DecoySampleMessage must implement Parcelable too
        decoyMessages.forEach { it.writeToParcel(dest, flags) }
    }

    class Creator : Parcelable.Creator<DuressProfile> {
        /**
         * A null string or array read from the parcel makes the !! throw a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): DuressProfile =
            DuressProfile(
                decoyNickname = parcel.readString()!!,
                decoyEd25519PrivKey = parcel.createByteArray()!!,
                decoyCurve25519PrivKey = parcel.createByteArray()!!,
                decoyNostrPrivKey = parcel.createByteArray()!!,
                decoyMessages =
                    buildList {
                        // A count of 0 yields an empty list.
                        val size = parcel.readInt()
                        repeat(size) {
                            add(parcelableCreator<DecoySampleMessage>().createFromParcel(parcel))
                        }
                    },
            )

        override fun newArray(size: Int): Array<DuressProfile?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DuressProfile> = Creator()
    }
}
