/*
 * An exception that carries an ad error code and uses the code's name as its message.
 */
package droom.daro.sdk.bid.loader

import droom.daro.ad.core.model.DaroAdError

class NoFillException(val error: DaroAdError) : Exception(error.name)
