/*
 * Ad load error codes; NoFillException carries one and uses its name as its message.
 */
package droom.daro.ad.core.model

enum class DaroAdError {
    SDK_NOT_INITIALIZED,
    NO_FILL,
}
