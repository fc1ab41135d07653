/*
 * Declares the Retrofit call that posts a BillingOrder as the request body and passes the mobile
 * string as a query parameter.
 */
package com.ss.baselib.billing;

import com.ss.baselib.base.stat.bean.ResponseDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface OrderApi {
    @POST("rest/v1/mobile_order_new/google")
    Call<ResponseDTO> uploadGoogleOrder(@Query("mobile") String mobile, @Body BillingOrder order);
}
