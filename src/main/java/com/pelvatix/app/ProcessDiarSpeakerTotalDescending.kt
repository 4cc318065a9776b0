package com.pelvatix.app

import java.util.Comparator

/**
 * Arguments are swapped so entries with the largest value come first.
 */
private class ProcessDiarSpeakerTotalDescending<T> : Comparator<Map.Entry<*, Double>> {
    override fun compare(a: Map.Entry<*, Double>, b: Map.Entry<*, Double>): Int {
        return compareValues(b.value, a.value)
    }
}
