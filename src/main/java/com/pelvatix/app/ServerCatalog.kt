package com.pelvatix.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import org.json.JSONObject

fun fetchOfficialJson(url:String, maxBytes:Int=1_048_576):JSONObject {
    val u=checkedModelUrl(url)
    require(u.scheme=="https" && (u.host=="models.example" || u.host=="updates.example") && u.port==-1)
    val c=u.toURL().openConnection() as HttpURLConnection
    // Redirects are refused so the host check above holds for the server actually answering.
    c.instanceFollowRedirects=false; c.connectTimeout=10_000; c.readTimeout=15_000; c.setRequestProperty("Cache-Control","no-cache")
    try {
        if(c.responseCode!=200) error("Server je dočasne nedostupný (HTTP ${c.responseCode}).")
        val data=ByteArrayOutputStream(); val inputStream=c.inputStream; val chunk=ByteArray(8192)
        // The limit is checked before each write, so a body over maxBytes throws instead of
        // growing the buffer.
        inputStream.use{stream->while(true){val n=stream.read(chunk); if(n<0)break; check(data.size()+n<=maxBytes); data.write(chunk,0,n)}}
        return JSONObject(data.toByteArray().decodeToString())
    } finally {c.disconnect()}
}
