/*
 * Sends user feedback text, wrapped in a ContentBean, to the statistics server along with the
 * encrypted mobile identifier, and reports one boolean outcome through FeedbackListener.
 * feedback() enqueues the call and returns immediately. The listener receives true only when the
 * HTTP status is 200 and the body reports success; it receives false for a network failure, any
 * other status, or a rejected body.
 */
package com.ss.baselib.base.netConfig;

import com.ss.baselib.auth.MobileEncryptor;
import com.ss.baselib.base.stat.bean.ContentBean;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.retrofit.BaseRetrofit;
import com.ss.baselib.base.stat.retrofit.service.StatService;
import com.ss.baselib.base.util.LogUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 用户意见反馈单例类
 */

public class FeedbackManager {
    private static Retrofit mStatRetrofit;
    private static FeedbackManager mInstance;

    private FeedbackManager() {
        mStatRetrofit = BaseRetrofit.getStatisticsRetrofit();
    }

    public static FeedbackManager getInstance() {
        if (mInstance == null) {
            synchronized (FeedbackManager.class) {
                if (mInstance == null) {
                    mInstance = new FeedbackManager();
                }
            }
        }
        return mInstance;
    }

    public interface FeedbackListener {
        /**
         * 反馈结果回调接口
         *
         * @param isSuccess true收集成功, false 收集失败
         */
        void onResult(boolean isSuccess);
    }

    /**
     * 反馈
     *
     * @param feedback 反馈内容
     */
    public void feedback(String feedback, final FeedbackListener listener) {
        mStatRetrofit.create(StatService.class).feedback(MobileEncryptor.getEncryptedMobileWithCampaign(), new ContentBean(feedback))
                .enqueue(new Callback<ResponseDTO>() {

                    @Override
                    public void onFailure(Call<ResponseDTO> call, Throwable t) {
                        LogUtil.d("shot", "onResponse phare failure:" + t.toString());
                        listener.onResult(false);
                    }

                    @Override
                    public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                        // A non-200 status reports false without reading the body.
                        if (response.code() != 200) {
                            LogUtil.d("shot", "onResponse fail");
                            listener.onResult(false);
                            return;
                        }
                        LogUtil.d("shot", "onResponse success");
                        ResponseDTO responseDTO = response.body();
                        // A 200 response is still a failure unless the body's own success flag is
                        // set.
                        if (responseDTO.isSuccess()) {
                            listener.onResult(true);
                            LogUtil.d("shot", "onResponse phare success :20000");
                        } else {
                            //其他错误码
                            LogUtil.d("shot", "onResponse phare failure:" + responseDTO.getCode());
                            listener.onResult(false);
                        }
                    }
                });
    }
}
