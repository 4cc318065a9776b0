package com.pelvatix.app

import java.util.Comparator

/**
 * Longest first; duration is end minus start, so 2 to 7 is 5.
 */
private class ProcessDiarDurationDescending<T> : Comparator<VoiceInterval> {
    override fun compare(a: VoiceInterval, b: VoiceInterval): Int {
        return compareValues(b.end - b.start, a.end - a.start)
    }
}
