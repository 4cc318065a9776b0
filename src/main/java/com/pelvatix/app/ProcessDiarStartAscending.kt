package com.pelvatix.app

import java.util.Comparator

/**
 * Orders intervals by start, earliest first; equal starts compare as equal.
 */
private class ProcessDiarStartAscending<T> : Comparator<VoiceInterval> {
    override fun compare(a: VoiceInterval, b: VoiceInterval): Int {
        return compareValues(a.start, b.start)
    }
}
