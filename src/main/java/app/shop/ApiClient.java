/*
 * Builds one shared Retrofit instance on first use, with an OkHttp client whose connect, read and
 * write timeouts are 60 seconds each, a Gson converter, and the base URL read from the app's
 * base_url string resource.
 */
package app.shop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.peyman.parsian.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit = null;

    public static Retrofit getRetrofit(Context context)
    {
        // Only the first call builds the instance; later calls return the same one and ignore
        // their context.
        if (retrofit == null)
        {
            OkHttpClient okHttpClient = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS) .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    // Callers touch views and toasts: answers come on the main thread on any runtime.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
