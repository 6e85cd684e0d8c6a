/*
 * Key-value string storage used by SessionStateStore, where immediate selects a synchronous write
 * rather than a deferred one.
 */
package com.landalin.app.data

interface SessionStateStorage {
    fun read(key: String): String?
    fun write(key: String, value: String, immediate: Boolean)
    fun remove(key: String, immediate: Boolean)
}
