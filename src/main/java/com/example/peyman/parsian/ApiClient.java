/*
 * Lazily builds one Retrofit instance with a fixed base URL and a Gson converter, and caches it in
 * a static field for later calls.
 */
package com.example.peyman.parsian;

import retrofit2.Retrofit;

class ApiClient {
    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://backend.example/api/")
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
