package com.ss.baselib.base.stat.retrofit.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Repeats a request whose connection failed or whose answer is a server error (5xx), up to
 * maxRetry more times, waiting retryInterval ms between tries.
 */
public class RetryInterceptor implements Interceptor {
    private final int maxRetry;
    private final long retryInterval;

    public RetryInterceptor(Builder builder) {
        this.maxRetry = builder.maxRetry;
        this.retryInterval = builder.retryInterval;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        IOException lastError = null;
        for (int tryCount = 0; tryCount <= maxRetry; tryCount++) {
            if (tryCount > 0) {
                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                Response response = chain.proceed(request);
                if (response.code() < 500 || tryCount == maxRetry) {
                    return response;
                }
                response.close();
            } catch (IOException e) {
                lastError = e;
            }
        }
        throw lastError != null ? lastError : new IOException("retry interrupted");
    }

    public static class Builder {
        private int maxRetry = 1;
        private long retryInterval = 500;
    }
}
