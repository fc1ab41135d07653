/*
 * Submits a user's email text to the statistics server, tagged with the encrypted mobile
 * identifier from MobileEncryptor, and reports the outcome through EmailResponseListener. email()
 * enqueues the request and returns at once. When a listener is given, exactly one of its methods
 * runs per finished request.
 */
package com.ss.baselib.base.netConfig;

import com.ss.baselib.auth.MobileEncryptor;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.retrofit.BaseRetrofit;
import com.ss.baselib.base.stat.retrofit.service.StatService;
import com.ss.baselib.base.util.LogUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 邮箱保存
 */
public class EmailManager {
    private static Retrofit mStatRetrofit;
    private static EmailManager mInstance;

    private EmailManager() {
        mStatRetrofit = BaseRetrofit.getStatisticsRetrofit();
    }

    public static EmailManager getInstance() {
        if (mInstance == null) {
            synchronized (EmailManager.class) {
                if (mInstance == null) {
                    mInstance = new EmailManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * listener may be null; the request is then still sent and the result is only logged.
     * Exceptions from creating or enqueueing the call are not caught here and reach the caller.
     */
    public void email(String emailContent,final EmailResponseListener listener) {
        mStatRetrofit.create(StatService.class).email(MobileEncryptor.getEncryptedMobileWithCampaign(), emailContent)
                .enqueue(new Callback<ResponseDTO>() {
                    // Each request reports to the listener passed with its own call.
                    private final EmailResponseListener mListener = listener;

                    @Override
                    public void onFailure(Call<ResponseDTO> call, Throwable t) {
                        if (mListener != null) {
                            mListener.responseFail();
                        }

                    }

                    @Override
                    public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                        // Any status other than 200 counts as failure before the body is read.
                        if (response.code() != 200) {
                            LogUtil.d("email", "onResponse fail");
                            if (mListener != null) {
                                mListener.responseFail();
                            }
                            return;
                        }
                        LogUtil.d("email", "onResponse success");
                        ResponseDTO responseDTO = response.body();
                        // Success needs both HTTP 200 and the body's own success flag; a 200
                        // carrying another server code calls responseFail.
                        if (responseDTO.isSuccess()) {
                            if (mListener != null) {
                                mListener.responseSucc();
                            }
                            LogUtil.d("email", "onResponse phare success :20000");
                        } else { //其他错误码
                            LogUtil.d("email", "onResponse phare failure:" + responseDTO.getCode());
                            if (mListener != null) {
                                mListener.responseFail();
                            }
                        }
                    }
                });
    }

    /**
     * responseSucc runs only for accepted submissions; responseFail covers network errors, non-200
     * status and rejected bodies.
     */
    public interface  EmailResponseListener{
        void responseFail();
        void responseSucc();
    }
}
