/*
 * Native request inputs; a null context or plcmttype later serializes as 1.
 */
package com.cynetia.rtbcore.request

data class DaroNativeRequestSpec(
    val version: String = "1.2",
    val context: Int? = null,
    val plcmttype: Int? = null,
    val assets: List<DaroNativeAssetSpec>,
)
