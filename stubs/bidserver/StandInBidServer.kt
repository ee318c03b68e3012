// Stand-in for the bid server; the ad server is not rebuilt. On 127.0.0.1 with a free port it
// answers each POSTed OpenRTB request with one bid for each native imp, its native response built
// from the assets that the imp asks for and then handed to edit, and 204 where there is none. It
// records each GET it gets.
package bidserver

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInBidServer(private val edit: (JSONObject) -> Unit = {}) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    val gets = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/") { exchange ->
            val body = if (exchange.requestMethod == "POST") {
                answer(JSONObject(exchange.requestBody.bufferedReader().readText()))?.toByteArray()
            } else {
                gets += exchange.requestURI.toString()
                null
            }
            exchange.sendResponseHeaders(if (body == null) 204 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(request: JSONObject): String? {
        val bids = request.getJSONArray("imp").objects().filter { it.has("native") }.map(::bid)
        if (bids.isEmpty()) return null
        return JSONObject().put("id", request.getString("id"))
            .put("seatbid", JSONArray().put(JSONObject().put("bid", JSONArray(bids)))).toString()
    }

    private fun bid(imp: JSONObject): JSONObject {
        val tag = imp.getString("tagid")
        val native = JSONObject(imp.getJSONObject("native").getString("request")).getJSONObject("native")
        val response = JSONObject()
            .put("ver", native.getString("ver"))
            .put("assets", JSONArray(native.getJSONArray("assets").objects().map { asset(tag, it) }))
            .put("link", JSONObject().put("url", "$url/link/$tag").put("clicktrackers", JSONArray().put("$url/click/$tag")))
            .put("imptrackers", JSONArray().put("$url/imp/$tag?price=\${AUCTION_PRICE}"))
            .put("eventtrackers", JSONArray().put(JSONObject().put("event", 1).put("method", 1).put("url", "$url/event/$tag")))
            .put("ext", JSONObject().put("store", "$tag store"))
        edit(response)
        return JSONObject().put("id", "bid-$tag").put("impid", imp.getString("id")).put("price", tag.length / 10.0)
            .put("adm", JSONObject().put("native", response).toString()).put("burl", "$url/burl/$tag")
    }

    /** Answers an asset by its kind and type; a rating (data type 3) is a number. */
    private fun asset(tag: String, requested: JSONObject): JSONObject {
        val id = requested.getInt("id")
        val answer = JSONObject().put("id", id)
        requested.optJSONObject("title")?.let { answer.put("title", JSONObject().put("text", "$tag title $id")) }
        requested.optJSONObject("img")?.let { answer.put("img", JSONObject().put("type", it.getInt("type")).put("url", "$url/img/$tag/$id")) }
        requested.optJSONObject("data")?.let {
            val type = it.getInt("type")
            answer.put("data", JSONObject().put("type", type).put("value", if (type == 3) "${id % 5}.5" else "$tag data $id"))
        }
        requested.optJSONObject("video")?.let {
            val vast = "<VAST version=\"4.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>" +
                "<MediaFile type=\"video/mp4\">$url/video/$tag.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"
            answer.put("video", JSONObject().put("vasttag", vast))
        }
        return answer
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
