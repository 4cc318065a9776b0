/*
 * Heuristics over speech-recognition output and voice intervals: they flag suspicious text and
 * remove overlap between speakers.
 */
package com.pelvatix.app

import kotlin.math.max
import kotlin.math.min

// Flags output that is too long for its duration or repeats a phrase four times in a row.
fun suspectAsrOutput(text:String, seconds:Double):Boolean {
    val words=text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter{it.isNotEmpty()}
    // For 2 seconds the limit is 22 words, so 23 words are flagged.
    if(words.size>seconds*7+8) return true
    for(n in 1..5){
        // The n*4<12 test skips n=1 and 2, so only phrases of 3 to 5 words count as loops.
        if(words.size<n*4 || n*4<12) continue
        for(start in 0..(words.size-n*4)) {
            val phrase=words.subList(start,start+n)
            if((1..3).all{k->words.subList(start+k*n,start+(k+1)*n)==phrase}) return true
        }
    }
    return false
}

fun cleanVoicePieces(part:VoiceInterval, all:List<VoiceInterval>):List<Pair<Double,Double>> {
    var pieces=listOf(part.start to part.end)
    for(other in all.filter{it.speaker!=part.speaker && it.start<part.end && it.end>part.start}) {
        // Each overlapping interval of another speaker is cut out; part 0-10 against other 3-5
        // leaves (0,3) and (5,10).
        pieces=pieces.flatMap { (s,e) ->
            if(other.end<=s||other.start>=e) listOf(s to e)
            else listOf(s to min(e,other.start), max(s,other.end) to e).filter{it.second>it.first}
        }
    }
    return pieces
}
