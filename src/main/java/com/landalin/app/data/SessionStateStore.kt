/*
 * Keeps a single encoded snapshot under a fixed key, encoding it on save and decoding it on load.
 * Missing or unreadable data loads as null.
 */
package com.landalin.app.data

class SessionStateStore(private val storage: SessionStateStorage) {
    fun load(): SessionSnapshot? = storage.read(KEY)?.let(SessionStateCodec::decode)

    fun save(snapshot: SessionSnapshot, immediate: Boolean = false) {
        storage.write(KEY, SessionStateCodec.encode(snapshot), immediate)
    }

    fun clear(immediate: Boolean = false) = storage.remove(KEY, immediate)

    companion object {
        // Changing this key leaves previously saved sessions unread.
        const val KEY = "landalin.active-session.v1"
    }
}
