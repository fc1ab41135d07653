/*
 * A Handler that records whether a message with what equal to MESSENGER_INITED (0) has been
 * handled. getCurrentMoney exposes that flag. Every other message code falls through to the
 * default branch and is ignored. The flag is written on the handler's looper thread.
 */
package com.ss.baselib.base.unity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

public class MessengerHandler extends Handler {
    private static final int MESSENGER_INITED = 0;
    private static final int GET_CURRENT_MONEY_RESULT = 1;


    private boolean isMessengerInited = false;

    private Gson gson = new Gson();

    public MessengerHandler(Looper looper) {
        super(looper);
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper and throws if that
     * thread has none.
     */
    public MessengerHandler() {

    }

    /**
     * Returns the init flag set in handleMessage, not a money amount; it stays false until a
     * MESSENGER_INITED message has been processed.
     */
    public boolean getCurrentMoney() {
        return isMessengerInited;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MESSENGER_INITED:
                isMessengerInited = true;
                break;
            default:
                break;
        }
    }

}
