package droom.daro.internal.bid.json

import com.cynetia.rtbcore.json.JsonValue

object NativeAssetPairFactory {
    fun jsonInt(key: String, value: Long): Pair<String, JsonValue> = key to JsonValue.JsonInt(value)
}
