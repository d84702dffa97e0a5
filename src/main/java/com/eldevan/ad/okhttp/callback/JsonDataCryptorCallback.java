package com.eldevan.ad.okhttp.callback;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads a response body into T, the type argument of the subclass. The feed's body is plain JSON
 * here.
 */
public abstract class JsonDataCryptorCallback<T> {

    public T parseNetworkResponse(Response response) throws IOException {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        T result = new Gson().fromJson(response.body().string(), type);
        if (result == null) {
            throw new IOException("empty body");
        }
        return result;
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
