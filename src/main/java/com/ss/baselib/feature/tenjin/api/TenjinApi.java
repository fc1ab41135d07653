package com.ss.baselib.feature.tenjin.api;

import com.ss.baselib.base.stat.bean.ResponseDTO;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The statistics server's copy of the install attribution (content: a DES-encrypted TenjinInstallDTO).
 */
public interface TenjinApi {
    @GET("rest/v1/tenjin/attribution")
    Call<ResponseDTO> requestInstallAttribution(@Query("mobile") String mobile, @Query("gaid") String gaid);
}
