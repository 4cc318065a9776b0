package com.pelvatix.app

import java.io.File
import java.util.Comparator

/**
 * Newest file first; files whose time can't be read report 0 and sort last.
 */
private class RestoreSessionModifiedDescending<T> : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
