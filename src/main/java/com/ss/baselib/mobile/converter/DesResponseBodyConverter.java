/*
 * Reads a whole response body as text, DES-decrypts it when a key is set, then parses the result
 * with the Gson adapter.
 */
package com.ss.baselib.mobile.converter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.ss.baselib.base.util.DesUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class DesResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final TypeAdapter<T> adapter;
    private final String key;

    DesResponseBodyConverter(Gson gson, TypeAdapter<T> adapter, String key) {
        this.adapter = adapter;
        this.key = key;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        String body = value.string();
        // without a key the body is parsed as plain JSON
        if (!TextUtils.isEmpty(key)) {
            try {
                // If decryption throws, the stack trace is printed and the undecrypted text is
                // handed to the parser unchanged.
                body = DesUtils.decrypt(body, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            return adapter.fromJson(body);
        } finally {
            // Closing in finally releases the body even when parsing throws.
            value.close();
        }
    }
}
