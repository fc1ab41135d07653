/*
 * Retrofit converter factory that builds Gson-based converters for request and response bodies.
 * Responses are decrypted with the key from a DecryptKey annotation on the service method before
 * JSON parsing. Instances come only from the two static factory methods.
 */
package com.ss.baselib.mobile.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.ss.baselib.mobile.annotation.DecryptKey;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class DesConverterFactory extends Converter.Factory {

    private final Gson gson;

    /**
     * A null Gson is rejected here, so converters created later never receive one.
     */
    private DesConverterFactory(Gson gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    public static DesConverterFactory createDefault() {
        return create(new Gson());
    }


    public static DesConverterFactory create(Gson gson) {
        return new DesConverterFactory(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Requests are encoded by JsonRequestBodyConverter with no encryption step; the parameter
        // and method annotations are not consulted.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonRequestBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations, Retrofit retrofit) {
        // Retrofit asks for this converter when it first parses a service method, so the adapter
        // and key are resolved once per method, not once per call.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        // the last @DecryptKey on the method supplies the DES key for the response body
        String key = "";
        for (Annotation annotation : annotations) {
            if (annotation instanceof DecryptKey) {
                DecryptKey decryptKey = (DecryptKey) annotation;
                key = decryptKey.value();
            }
        }
        return new DesResponseBodyConverter<>(gson, adapter, key);
    }
}
