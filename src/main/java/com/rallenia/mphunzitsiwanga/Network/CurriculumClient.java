/*
 * Builds and caches one Retrofit implementation of MalawiCurriculumApi, using Gson for bodies,
 * 60-second connect, read and write timeouts, and an interceptor that adds the stored Firebase ID
 * token to each request. setFirebaseToken stores a new token and drops the cached instance, so the
 * next getClient call builds a fresh client. Both methods are static synchronized and so share the
 * class lock.
 */
package com.rallenia.mphunzitsiwanga.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton Retrofit client for the curriculum API.
 */
public class CurriculumClient {

    private static final String BASE_URL = ServerAddress.of("https://curriculum-api.example/api/");

    /**
     * Volatile because the interceptor reads it on OkHttp threads outside the class lock; a null
     * or empty value means requests go out without auth headers.
     */
    private static volatile String firebaseToken = null;

    /**
     * Guarded by the class lock; null until the first getClient call and again after every
     * setFirebaseToken call.
     */
    private static MalawiCurriculumApi instance;

    /**
     * Set the Firebase Auth ID token used for Authorization headers.
     */
    public static synchronized void setFirebaseToken(String token) {
        firebaseToken = token;
        instance = null;
    }

    /**
     * Returns a shared {@link MalawiCurriculumApi} instance.
     */
    public static synchronized MalawiCurriculumApi getClient() {
        if (instance == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        Request.Builder builder = original.newBuilder();
                        // The token is read when each request is sent, not when the client is
                        // built, and goes out twice: as a Bearer Authorization header and as
                        // X-Firebase-Token. header() replaces any existing value of the same name
                        // on the request.
                        if (firebaseToken != null && !firebaseToken.isEmpty()) {
                            builder.header("Authorization", "Bearer " + firebaseToken);
                            builder.header("X-Firebase-Token", firebaseToken);
                        }
                        return chain.proceed(builder.build());
                    })
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            instance = retrofit.create(MalawiCurriculumApi.class);
        }
        return instance;
    }
}
