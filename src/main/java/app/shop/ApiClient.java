package app.shop;

import java.util.concurrent.TimeUnit;

public class ApiClient {
    private static d4.z_2 retrofit = null;

    /**
     * Builds the client on the first call and returns that same instance afterwards, with a
     * 60-second limit on each timeout.
     */
    public static d4.z_2 getRetrofit()
    {
        if (retrofit == null)
        {
            r3.x_2 okHttpClient = new r3.x_2()
                    .w()
                    .c(60, TimeUnit.SECONDS)
                    .d(60, TimeUnit.SECONDS)
                    .e(60, TimeUnit.SECONDS) .a();

            retrofit = new d4.z_2.b_2()
                    .b("https://backend.store.example/api/")
                    .a(e4.a_2.f())
                    .f(okHttpClient)
                    .d();
        }
        return retrofit;
    }
}
