package com.yelp.fusion.client.connection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds the Yelp Fusion client: every request carries the API key as a bearer token, an
 * unsuccessful response is thrown as an IOException, and JSON fields that the models lack are
 * ignored.
 */
public class YelpFusionApiFactory {
    public static final String BASE_URL = "https://api.yelp.com";

    public YelpFusionApi createAPI(final String apiKey) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .addHeader("Accept", "application/json").build());
            if (!response.isSuccessful()) {
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                throw new IOException("Yelp Fusion " + response.code() + ": " + body);
            }
            return response;
        }).build();
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new Retrofit.Builder().baseUrl(BASE_URL).client(client)
                .addConverterFactory(JacksonConverterFactory.create(mapper))
                .build().create(YelpFusionApi.class);
    }
}
