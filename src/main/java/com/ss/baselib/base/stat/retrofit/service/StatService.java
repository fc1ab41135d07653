/*
 * Declares the Retrofit endpoints for statistics upload, feedback, email submission and ad
 * configuration, with relative paths resolved against the base URL of the Retrofit that creates
 * the service. Each method returns an unexecuted Call, so nothing is sent until the caller
 * executes or enqueues it.
 */
package com.ss.baselib.base.stat.retrofit.service;

import com.ss.baselib.base.stat.bean.ContentBean;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.bean.Stat;
import com.ss.baselib.base.stat.cache.StatBatch;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The response of every endpoint is parsed into ResponseDTO by whichever converter the creating
 * Retrofit carries.
 */
public interface StatService {

    /**
     * A single record is sent as the request body, and the device is identified by the mobile
     * query parameter.
     */
    @POST("rest/v1/stat/collect")
    Call<ResponseDTO> statistic(@Query("mobile") String mobile, @Body Stat stat);

    /**
     * Sends many records in one StatBatch body under the same mobile parameter, instead of one
     * request per record.
     */
    @POST("rest/v1/stat/batchCollect")
    Call<ResponseDTO> statisticMulti(@Query("mobile") String mobile, @Body StatBatch list);

    @GET("rest/v1/shot/new")
    Call<ResponseDTO> shot(@Query("mobile") String mobile);

    /**
     * The feedback text travels in a ContentBean body rather than in the query string.
     */
    @POST("rest/v1/feedback")
    Call<ResponseDTO> feedback(@Query("mobile") String mobile, @Body ContentBean bean);

    /**
     * 从评分友好度弹框获取反馈
     */
    @POST("rest/v1/unlike_feedback")
    Call<ResponseDTO> feedbackFromRate(@Query("mobile") String mobile,
                                       @Query("dont_want_pay") boolean dont_want_pay,
                                       @Query("price_expensive") boolean price_expensive,
                                       @Query("result_not_good") boolean result_not_good,
                                       @Query("feature_boring") boolean feature_boring,
                                       @Query("other") boolean other);

    /**
     * The address is sent as a query parameter next to mobile, with no request body.
     */
    @POST("rest/v1/email")
    Call<ResponseDTO> email(@Query("mobile") String mobile, @Query("email") String email);

    /**
     * 广告状态
     */
    @GET("rest/v1/shot/ad")
    Call<ResponseDTO> adConfig(@Query("mobile") String mobile);


    /**
     * 广告平台
     */
    @GET("api/intermediary/get")
    Call<ResponseDTO> adPlatConfig(@Query("packageName") String pgname, @Query("version") int versionCode);

}
