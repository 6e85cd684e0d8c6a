package com.landalin.app.data

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SessionStateCodecTest {
    private val snapshot = SessionSnapshot(
        queueIds = listOf("content://media/external/images/media/1", "é"),
        index = 2,
        decisions = listOf(PersistedDecision("é", SwipeAction.Favorite, advancesQueue = false)),
        reviewedIds = setOf("é", "x"),
        includeVideos = true,
        isEnded = true,
        hasFinalizedCurrentBatch = false,
        lastFinalizedDeletedCount = 3,
        lastFinalizedFavoritedCount = 4,
    )

    @Test
    fun aSnapshotSurvivesTheRoundTrip() {
        assertEquals(snapshot, SessionStateCodec.decode(SessionStateCodec.encode(snapshot)))
    }

    @Test
    fun corruptTruncatedOrOversizedInputDecodesToNull() {
        val encoded = SessionStateCodec.encode(snapshot)
        assertNull(SessionStateCodec.decode("not a session"))
        assertNull(SessionStateCodec.decode(encoded.dropLast(6)))
        assertNull(SessionStateCodec.decode(SessionStateCodec.encode(snapshot.copy(index = 3))))
        val oversized = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(0x50534844); writeInt(1); writeInt(300_000) }
        }
        assertNull(SessionStateCodec.decode(Base64.getUrlEncoder().encodeToString(oversized.toByteArray())))
    }
}
