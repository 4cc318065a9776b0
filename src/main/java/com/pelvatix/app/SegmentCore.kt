/*
 * Turns requested word ids into one validated segment. The ids must form a contiguous run in the
 * raw words and be covered whole by corrections. The result carries the time span, the projected
 * text, a sample range and a SHA-256 token.
 */
package com.pelvatix.app

import com.pelvatix.app.VoiMemRuntime.RATE
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.floor

// Omejeny výber úsekov.
fun segmentSelection(session:String, requested:List<Long>, raw:List<Map<String,Any?>>, edits:CorrectionProjection):Map<String,Any?> {
    val ids=validatedEditIds(requested, raw); val set=ids.toSet()
    val selectedIndexes=raw.indices.filter{set.contains((raw[it]["id"] as Number).toLong())}
    // Indexes ascend, so a run at indexes 3..5 gives 5-3+1=3 and passes, while 3,4,6 gives 4
    // against 3 and fails.
    require(selectedIndexes.last()-selectedIndexes.first()+1==selectedIndexes.size){"Vyber súvislú repliku."}
    edits.requireWholeTextEdits(set)
    val words=edits.project(raw).filter{(it["sourceWordIds"] as List<*>).any{x->set.contains((x as Number).toLong())}}
    // The projected words must trace back to exactly the selected ids, no more and no fewer.
    require(words.flatMap{(it["sourceWordIds"] as List<*>).map{x->(x as Number).toLong()}}.toSet()==set){"Replika sa medzičasom zmenila. Otvor ju znova."}
    val selected=selectedIndexes.map{raw[it]}
    val start=selected.minOf{(it["start"] as Number).toDouble()}
    val end=selected.maxOf{(it["end"] as Number).toDouble()}
    require(start.isFinite() && end.isFinite() && start>=0 && end>start && end<=86_400){"Replika nemá platný časový úsek."}
    val text=joinWords(words.map{it["text"].toString()})
    val fingerprint=selected.joinToString("\n"){"${it["id"]}:${it["start"]}:${it["end"]}:${it["text"]}"}
    // Hashes the session, the ids, each raw word's timing and text, and the joined text, so any
    // change alters the token.
    val digest=MessageDigest.getInstance("SHA-256").digest((session+"\n"+ids.joinToString(",")+"\n"+fingerprint+"\n"+text).toByteArray()).joinToString(""){"%02x".format(it)}
    return mapOf("sessionId" to session,"wordIds" to ids,"start" to start,"end" to end,"text" to text,"firstSample" to floor(start*RATE).toLong(),"lastSample" to ceil(end*RATE).toLong(),"token" to digest)
}
