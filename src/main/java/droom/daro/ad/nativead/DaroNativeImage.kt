/*
 * Holds one image URL; NativeResponseParser creates it only from non-blank URLs.
 */
package droom.daro.ad.nativead

class DaroNativeImage(val url: String)
