/*
 * Checks NativeRequestSerializer's output for assets of every kind, its null result for an empty
 * asset list, and JsonEncoder's string escaping.
 */
package com.cynetia.rtbcore.serialize

import com.cynetia.rtbcore.json.JsonEncoder
import com.cynetia.rtbcore.json.JsonValue.JsonArray
import com.cynetia.rtbcore.json.JsonValue.JsonInt
import com.cynetia.rtbcore.json.JsonValue.JsonString
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NativeRequestSerializerTest {
    @Test
    fun serializesAssetsWithTheirFallbacks() {
        // The assets exercise fallbacks: a title with no params, an image with one string
        // dimension, data with only len, and two videos, one of which has non-string mimes.
        val spec = DaroNativeRequestSpec(
            assets = listOf(
                DaroNativeAssetSpec(1, true, DaroNativeAssetKind.TITLE, emptyMap()),
                DaroNativeAssetSpec(2, kind = DaroNativeAssetKind.IMG, params = mapOf("w" to JsonInt(300), "h" to JsonString("250"))),
                DaroNativeAssetSpec(3, kind = DaroNativeAssetKind.DATA, params = mapOf("len" to JsonInt(25))),
                DaroNativeAssetSpec(
                    4,
                    kind = DaroNativeAssetKind.VIDEO,
                    params = mapOf(
                        "mimes" to JsonArray(listOf(JsonString("video/mp4"))),
                        "maxduration" to JsonInt(60),
                        "protocols" to JsonArray(listOf(JsonInt(2), JsonString("3"))),
                    ),
                ),
                DaroNativeAssetSpec(
                    5,
                    kind = DaroNativeAssetKind.VIDEO,
                    params = mapOf("mimes" to JsonArray(listOf(JsonInt(1))), "protocols" to JsonArray(emptyList())),
                ),
            ),
        )
        // The expected text shows the rules. The title gets len 90 and the image gets type 3. The
        // image keeps int w 300 but drops string h "250". Data gets type 2 before len. The first
        // video keeps its string mime, gains minduration 5, and its protocols 2 and "3" come out
        // as [1,2,3]. The second drops its int mime, gains maxduration 30, and keeps an empty
        // protocols list. A fixed list of event trackers closes the object.
        assertEquals(
            """{"native":{"ver":"1.2","context":1,"plcmttype":1,"assets":[""" +
                """{"id":1,"required":1,"title":{"len":90}},{"id":2,"required":0,"img":{"type":3,"w":300}},""" +
                """{"id":3,"required":0,"data":{"type":2,"len":25}},""" +
                """{"id":4,"required":0,"video":{"mimes":["video/mp4"],"minduration":5,"maxduration":60,"protocols":[1,2,3]}},""" +
                """{"id":5,"required":0,"video":{"minduration":5,"maxduration":30,"protocols":[]}}],"eventtrackers":[""" +
                """{"event":1,"methods":[1]},{"event":2,"methods":[1]},{"event":3,"methods":[1]},{"event":4,"methods":[1]},""" +
                """{"event":555,"methods":[2]}]}}""",
            NativeRequestSerializer.serialize(spec),
        )
        // No assets gives null, which the request builder turns into Failure.
        assertNull(NativeRequestSerializer.serialize(spec.copy(assets = emptyList())))
        assertEquals("\"q\\\"\\\\\\u0001\"", JsonEncoder.encode(JsonString("q\"\\\u0001")))
    }
}
