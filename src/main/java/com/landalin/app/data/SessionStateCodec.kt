/*
 * Converts a SessionSnapshot to and from a compact URL-safe Base64 string. encode writes a fixed
 * header, then each field in a fixed order with DataOutputStream, storing every list as a count
 * followed by length-prefixed UTF-8 strings. decode reads the same sequence back, so the two field
 * orders must always change together. decode checks the header, bounds every count and string
 * length, and validates the index and the action ordinals. It returns null for a mismatched,
 * malformed or truncated input instead of throwing.
 */
package com.landalin.app.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.util.Base64

object SessionStateCodec {
    /**
     * Read first by decode, so a string with a different header is rejected rather than misread.
     */
    private const val MAGIC = 0x50534844 // PSHD
    /**
     * These limits are checked before allocating, so a corrupted count or length cannot force a
     * huge list or byte array.
     */
    private const val MAX_COLLECTION_SIZE = 200_000
    private const val MAX_STRING_BYTES = 256_000
    /**
     * Changing this makes every previously saved string decode to null.
     */
    private const val VERSION = 1

    fun encode(snapshot: SessionSnapshot): String {
        val bytes = ByteArrayOutputStream().use { stream ->
            DataOutputStream(stream).use { out ->
                out.writeInt(MAGIC)
                out.writeInt(VERSION)
                out.writeStringList(snapshot.queueIds)
                out.writeInt(snapshot.index)
                out.writeInt(snapshot.decisions.size)
                snapshot.decisions.forEach { decision ->
                    out.writeSizedString(decision.assetId)
                    // The action is stored by ordinal, so reordering SwipeAction entries changes
                    // what existing saved decisions mean.
                    out.writeInt(decision.action.ordinal)
                    out.writeBoolean(decision.advancesQueue)
                }
                // Sorting makes the same set always produce the same bytes, whatever its iteration
                // order.
                out.writeStringList(snapshot.reviewedIds.toList().sorted())
                out.writeBoolean(snapshot.includeVideos)
                out.writeBoolean(snapshot.isEnded)
                out.writeBoolean(snapshot.hasFinalizedCurrentBatch)
                out.writeInt(snapshot.lastFinalizedDeletedCount)
                out.writeInt(snapshot.lastFinalizedFavoritedCount)
            }
            stream.toByteArray()
        }
        // The URL-safe alphabet without padding yields a plain string suitable for storing as a
        // preference value.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Any exception from the reads or the require checks is caught here and turned into null.
     */
    fun decode(encoded: String): SessionSnapshot? = runCatching {
        DataInputStream(ByteArrayInputStream(Base64.getUrlDecoder().decode(encoded))).use { input ->
            require(input.readInt() == MAGIC)
            require(input.readInt() == VERSION)
            val queueIds = input.readStringList()
            val index = input.readInt()
            // The index may equal the queue size, for example 3 for a 3-item queue, which points
            // just past the last item.
            require(index in 0..queueIds.size)
            val decisionCount = input.readCount()
            val decisions = List(decisionCount) {
                val assetId = input.readSizedString()
                val actionOrdinal = input.readInt()
                require(actionOrdinal in SwipeAction.entries.indices)
                PersistedDecision(
                    assetId = assetId,
                    action = SwipeAction.entries[actionOrdinal],
                    advancesQueue = input.readBoolean(),
                )
            }
            SessionSnapshot(
                queueIds = queueIds,
                index = index,
                decisions = decisions,
                reviewedIds = input.readStringList().toSet(),
                includeVideos = input.readBoolean(),
                isEnded = input.readBoolean(),
                hasFinalizedCurrentBatch = input.readBoolean(),
                lastFinalizedDeletedCount = input.readInt().coerceAtLeast(0),
                lastFinalizedFavoritedCount = input.readInt().coerceAtLeast(0),
            )
        }
    }.getOrNull()

    private fun DataOutputStream.writeStringList(values: List<String>) {
        writeInt(values.size)
        values.forEach { writeSizedString(it) }
    }

    private fun DataOutputStream.writeSizedString(value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readStringList(): List<String> =
        List(readCount()) { readSizedString() }

    private fun DataInputStream.readCount(): Int {
        val count = readInt()
        require(count in 0..MAX_COLLECTION_SIZE)
        return count
    }

    private fun DataInputStream.readSizedString(): String {
        val length = readInt()
        require(length in 0..MAX_STRING_BYTES)
        val bytes = ByteArray(length)
        // On truncated input this throws EOFException, which decode turns into null.
        readFully(bytes)
        return String(bytes, StandardCharsets.UTF_8)
    }
}
