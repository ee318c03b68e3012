package droom.daro.ad.nativead.internal

import org.json.JSONObject

internal object DaroNativeMarkupParser {
    /**
     * markup is the native response object; normalizedMarkup wraps it as {"native": …} for the
     * rendering module.
     */
    class ParsedMarkup(val markup: JSONObject, val normalizedMarkup: String)

    /**
     * The adm may hold the response under "native" or be the bare response object.
     */
    fun parse(adm: String): ParsedMarkup {
        val root = JSONObject(adm)
        val markup = root.optJSONObject("native") ?: root
        return ParsedMarkup(markup, JSONObject().put("native", markup).toString())
    }
}
