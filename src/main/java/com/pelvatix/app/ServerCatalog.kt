/*
 * Downloads a JSON object over HTTPS from two fixed hosts, with timeouts, no redirects and a size
 * cap.
 */
package com.pelvatix.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import org.json.JSONObject

fun fetchOfficialJson(url:String, maxBytes:Int=1_048_576):JSONObject {
    val uri=checkedModelUrl(url)
    require(uri.scheme=="https" && (uri.host=="models.example" || uri.host=="updates.example") && uri.port==-1)
    val connection=uri.toURL().openConnection() as HttpURLConnection
    // With redirects off, a 3xx reply fails the 200 check instead of being followed to another
    // host.
    connection.instanceFollowRedirects=false; connection.connectTimeout=10_000; connection.readTimeout=15_000; connection.setRequestProperty("Cache-Control","no-cache")
    try {
        if(connection.responseCode!=200) error("Server je dočasne nedostupný (HTTP ${connection.responseCode}).")
        val data=ByteArrayOutputStream(); val chunk=ByteArray(8192)
        // The check runs before each write, so a body past maxBytes (1 MiB by default) throws and
        // nothing is parsed.
        connection.inputStream.use{stream->while(true){val n=stream.read(chunk); if(n<0)break; check(data.size()+n<=maxBytes); data.write(chunk,0,n)}}
        return JSONObject(data.toByteArray().decodeToString())
    } finally {connection.disconnect()}
}
