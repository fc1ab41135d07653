/*
 * Builds and caches one Retrofit instance for the statistics server. It sits on an OkHttp client
 * with a retry interceptor, a logging interceptor, 15-second timeouts and no proxy. The first call
 * to getStatisticsRetrofit creates both the client and the Retrofit object under a class lock, and
 * later calls return the cached object. The nested verifier and trust manager pass every check to
 * the platform defaults. createSSLSocketFactory wraps a given trust manager in a TLS socket
 * factory.
 */
package com.ss.baselib.base.stat.retrofit;

import com.ss.baselib.base.stat.retrofit.interceptor.RetryInterceptor;
import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.mobile.converter.DesConverterFactory;

import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

public class BaseRetrofit {

    /**
     * Volatile, so the double-checked null test in getStatisticsRetrofit sees a fully built
     * instance published by another thread.
     */
    private static volatile Retrofit statisticsRetrofit;
    /**
     * Assigned only inside the same lock as statisticsRetrofit, and used as that instance's
     * client.
     */
    private static OkHttpClient client;

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Despite the class name, the decision goes to the platform's default verifier, so a
            // hostname that does not match the session is rejected.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Each check forwards to the default X509 trust manager, so certificate chains are validated
     * against the system trust store.
     */
    public static class TrustAllCerts implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            defaultTrustManager().checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            defaultTrustManager().checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // If no default trust manager can be obtained, this reports no accepted issuers
                // instead of throwing.
                return new X509Certificate[0];
            }
        }

        /**
         * Builds a fresh factory on every call, and init with a null KeyStore selects the system
         * default trust store. The first X509 manager found is returned. Any setup failure is
         * rethrown as CertificateException so it fits the checked signatures of the trust methods.
         */
        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }
    }

    /**
     * Returns null when the TLS context cannot be created or initialised, because the exception is
     * swallowed, so callers must check the result.
     */
    public static SSLSocketFactory createSSLSocketFactory(X509TrustManager trustManager) {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception ignored) {
        }
        return ssfFactory;
    }

    /**
     * 获取统计请求retrofit
     */
    public static Retrofit getStatisticsRetrofit() {
        if (statisticsRetrofit == null) {
            synchronized (BaseRetrofit.class) {
                if (statisticsRetrofit == null) {
                    // Application interceptors run in the order added, so RetryInterceptor sees
                    // the request before the logging interceptor and the response after it.
                    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                    final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .addInterceptor(new RetryInterceptor(new RetryInterceptor.Builder()))
                            .addInterceptor(interceptor)
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .proxy(Proxy.NO_PROXY);

                    client = builder.build();

                    statisticsRetrofit = new Retrofit.Builder()
                            .baseUrl(NormalLibSdk.getStatisticsServerUrl())
                            .client(client)
                            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                            .addConverterFactory(DesConverterFactory.createDefault())
                            .build();
                }
            }
        }
        return statisticsRetrofit;
    }

}
