/*
 * Builds a Retrofit service for the server-list endpoint and caches it, rebuilding it only when
 * the configured API URL changes.
 */
package com.syreno.hideme.vpn.model;

import android.os.Handler;
import android.os.Looper;

import com.syreno.hideme.utils.AppSettings;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/** Retrofit client of the VPN API server at AppSettings.apiUrl(). */
public class VPNServerClient {

    public interface Service {
        @GET("api/v2/servers.php")
        Call<ServerResponse> servers();
    }

    /**
     * The URL the cached service was built for, compared on each call to detect a change.
     */
    private static String url;
    private static Service service;

    /** The client for the current API URL; replies are delivered on the main thread. */
    public static synchronized Service getService() {
        String apiUrl = AppSettings.apiUrl();
        // Rebuilds on first use or when apiUrl differs from the last one; synchronized stops two
        // callers from building at the same time.
        if (service == null || !apiUrl.equals(url)) {
            // Asynchronous callbacks are posted to the main looper; synchronous execute() calls do
            // not use this executor.
            final Handler main = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(apiUrl)
                    .callbackExecutor(main::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Service.class);
            url = apiUrl;
        }
        return service;
    }
}
