/*
 * Declares the Bigo ad contract: bidding plus access to the loaded bid.
 */
package com.ss.baselib.ad.bigo

import com.ss.baselib.base.ad.common.interf.IBidding
import sg.bigo.ads.api.AdBid

interface BigoAdTool: IBidding {
    val adBid: AdBid?
}
