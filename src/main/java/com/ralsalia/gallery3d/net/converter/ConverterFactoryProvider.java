package com.ralsalia.gallery3d.net.converter;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Reads every server body as plain JSON into the response bean.
 */
public class ConverterFactoryProvider {

    public static Converter.Factory createDefault() {
        return GsonConverterFactory.create();
    }
}
