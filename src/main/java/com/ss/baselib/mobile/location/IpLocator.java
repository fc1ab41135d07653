/*
 * Resolves the device's country from its public IP once and caches it in shared preferences. A
 * lazily created singleton holds a Retrofit client built once per process. locateIp returns early
 * when a country code is already stored; otherwise it enqueues an asynchronous lookup. A
 * successful reply stores the lowercased country code and timezone, passes the country to
 * StatisticsManager and schedules a product-tool refresh on the UI thread. Each path calls the
 * optional listener exactly once.
 */
package com.ss.baselib.mobile.location;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ss.baselib.base.stat.StatisticsManager;
import com.ss.baselib.base.stat.retrofit.interceptor.RetryInterceptor;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.util.LogUtil;
import com.ss.baselib.base.util.TaskManager;
import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.mobile.converter.DesConverterFactory;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public class IpLocator {
    private IpInfo ipInfo;
    /**
     * The lookup host can be replaced through the iplookup.base.url system property, which is read
     * once when the class initializes.
     */
    public static final String BASE_URL = System.getProperty("iplookup.base.url", "https://pro.ip-api.com/");
    public static final String API_KEY = "YOUR_IP_API_KEY";

    /**
     * Static, so every caller shares one OkHttp client and one Retrofit object.
     */
    private static OkHttpClient client;
    private static Retrofit retrofit;
    private static volatile IpLocator instance;

    /**
     * Volatile so that the double-checked locking in createRetrofit hands other threads a fully
     * built object.
     */
    private static volatile Retrofit sharedRetrofit;

    private IpLocator() {
        retrofit = createRetrofit();
    }


    private static Retrofit createRetrofit() {
        if (sharedRetrofit == null) {
            synchronized (IpLocator.class) {
                if (sharedRetrofit == null) {
                    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                    // Interceptors run in the order added, with retry outside logging; each
                    // timeout is 15 seconds, and NO_PROXY makes connections go direct, ignoring
                    // system proxy settings.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .addInterceptor(new RetryInterceptor(new RetryInterceptor.Builder()))
                            .addInterceptor(logging)
                            .connectTimeout(15L, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .proxy(Proxy.NO_PROXY);

                    client = builder.build();

                    sharedRetrofit = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .client(client)
                            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                            .addConverterFactory(DesConverterFactory.createDefault())
                            .build();
                }
            }
        }
        return sharedRetrofit;
    }


    /**
     * Uses the same class lock as createRetrofit; the constructor runs inside this lock and calls
     * createRetrofit, which re-enters it because Java monitors are reentrant.
     */
    public static IpLocator getInstance() {
        if (instance == null) {
            synchronized (IpLocator.class) {
                if (instance == null) {
                    instance = new IpLocator();
                }
            }
        }

        return instance;
    }

    public void locate() {
        locateIp(null);
    }

    /**
     * The listener may be null. It runs synchronously when a cached country short-circuits,
     * otherwise on Retrofit's callback thread, which on Android is the main thread by default.
     */
    public void locateIp(@Nullable ResultListener listener) {
        final String key = "YOUR_IP_API_KEY";
        final String mobileCountry = SharedPreferencesDataManager.getInstance().getString("key_ip_country_code", "");

        // the country is looked up only once and then kept in preferences
        if (!TextUtils.isEmpty(mobileCountry)) {
            if (listener != null) {
                listener.onResult(true);
            }
            return;
        }

        // Any exception while creating or enqueuing the call is reported to the listener as
        // failure instead of reaching the caller.
        try {
            IpApi service = retrofit.create(IpApi.class);
            Call<IpInfo> call = service.fetchIpInfo(key);
            call.enqueue(new Callback<IpInfo>() {
                @Override
                public void onResponse(@NonNull Call<IpInfo> call, @NonNull Response<IpInfo> response) {
                    // Only HTTP 200 is accepted; other 2xx codes such as 204 count as failure.
                    if (response.code() != 200) {
                        LogUtil.d("user_ip", "onResponse false");
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        return;
                    }

                    LogUtil.d("user_ip", "onResponse success");
                    ipInfo = response.body();
                    if (ipInfo == null) {
                        LogUtil.e("user_ip", "onResponse success, but body is null");
                        if (listener != null) {
                            listener.onResult(false);
                        }
                        return;
                    }

                    // A 200 reply can still carry a status other than "success"; that case stores
                    // nothing and reports failure.
                    if ("success".equals(ipInfo.getStatus())) {
                        SharedPreferencesDataManager.getInstance().putString("key_ip_country_code", ipInfo.getCountryCode().toLowerCase());
                        SharedPreferencesDataManager.getInstance().putString("key_timezone", ipInfo.getTimezone());
                        StatisticsManager.getInstance().updateCountry(ipInfo.getCountryCode().toLowerCase());
                        // Waits 2000 ms when no UUID is stored yet and 100 ms otherwise before
                        // notifying the product tool.
                        long delay = SharedPreferencesDataManager.getInstance().getUUID().isEmpty() ? 2000 : 100;
                        TaskManager.execTaskOnUIThreadDelay(() -> {
                            NormalLibSdk.getProductTool().onIpInfoUpdate();
                        }, delay);

                        LogUtil.d("user_ip", "onResponse phare success");
                        LogUtil.d("user_ip", ipInfo.toString());
                        if (listener != null) {
                            listener.onResult(true);
                        }
                    } else {
                        LogUtil.d("user_ip", "onResponse phare failure:" + ipInfo.toString());
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<IpInfo> call, @NonNull Throwable t) {
                    LogUtil.e("user_ip", "onResponse phare failure:" + t);
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("user_ip", "getIPAttribution failure", e);
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }

    public interface ResultListener {
        void onResult(boolean isOk);
    }
}
