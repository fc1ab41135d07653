/*
 * Loading dialog whose show and dismiss log exceptions instead of throwing, so a window error,
 * such as acting after the host activity is gone, cannot crash the caller.
 */
package ads

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import app.util.LogUtil
import com.ez.commerce.R

class LoadingDialog(context: Context) : Dialog(context, R.style.LoadingDialog) {
    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            LogUtil.logException("LoadingDialog", "dismiss error", e)
        }
    }

    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            LogUtil.logException("LoadingDialog", "show error", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.commerce_layout_dialog_loading)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Not cancelable, so only code can dismiss it and back presses have no effect.
        setCancelable(false)
    }
}
