/*
 * Holds shared strings for the Bigo network name and an entrance key.
 */
package com.ss.baselib.ad.bigo

object BigoConst {
    val NETWORK = "Bigo"
    val ENTRANCE = "entrance"
}
