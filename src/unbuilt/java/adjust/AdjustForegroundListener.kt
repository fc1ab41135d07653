/*
 * Calls AdjustMgr.fetchAdId on every return to the foreground until the stored upload flag is set;
 * going to the background does nothing.
 */
package adjust

import util.ActivityHolder
import util.Logger2
import storage.AdConfig

private const val TAG = "AdjustMgr"

class AdjustForegroundListener : ActivityHolder.ForegroundListener {
    override fun onAppForeground() {
        // An unset flag defaults to false, so a fetch is tried.
        if (!AdConfig.getBoolean("commerce_key_upload_ad_id_success", false)) {
            Logger2.info(TAG, "应用回到前台，尝试上传adId")
            AdjustMgr.fetchAdId()
        }
    }

    override fun onAppBackground() {

    }
}
