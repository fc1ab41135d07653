/*
 * Retrofit service for the IP lookup call, which passes the key as a query parameter.
 */
package com.ss.baselib.mobile.location;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface IpApi {
    @GET("json")
    Call<IpInfo> fetchIpInfo(@Query("key") String key);
}
