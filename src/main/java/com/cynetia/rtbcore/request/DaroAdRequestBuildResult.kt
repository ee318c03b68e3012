/*
 * Either the encoded request JSON or a reason text explaining why it was not built.
 */
package com.cynetia.rtbcore.request

sealed class DaroAdRequestBuildResult {
    data class Success(val json: String) : DaroAdRequestBuildResult()

    data class Failure(val reason: String) : DaroAdRequestBuildResult()
}
