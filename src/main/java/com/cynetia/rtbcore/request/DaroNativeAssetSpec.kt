package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.json.JsonValue

enum class DaroNativeAssetKind { TITLE, IMG, DATA, VIDEO }

/**
 * params holds the fields of the asset's sub-object; NativeRequestSerializer gives the fallbacks.
 */
data class DaroNativeAssetSpec(
    val assetId: Int,
    val required: Boolean = false,
    val kind: DaroNativeAssetKind,
    val params: Map<String, JsonValue>,
)
