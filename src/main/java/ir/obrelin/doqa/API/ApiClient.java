package ir.obrelin.doqa.API;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Lazily builds the shared RestAdapter and creates the API services from it.
 * Returns null from getServices() if the services could not be created.
 * The endpoint comes from the system property doqa.api, by default the web service's address.
 */
public class ApiClient {

    /**
     * Built on the first call to buildRestAdapter and reused by every later getServices call.
     */
    private static RestAdapter restAdapter;

    private static RestAdapter buildRestAdapter() {

        OkHttpClient okHttpClient = new OkHttpClient();
        // Read and connect both time out after 40 seconds.
        okHttpClient.setReadTimeout(40, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(40, TimeUnit.SECONDS);

        // Builds only when no adapter exists yet; otherwise the existing one is returned
        // unchanged.
        if (restAdapter == null) {


            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("doqa.api", "http://qa-host.example/"))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setClient(new OkClient(okHttpClient))
                    .build();

        }

        return restAdapter;

    }

    /**
     * The address of the avatar files: under the doqa.api setting when it is given, else on the
     * host that the caller names.
     */
    public static String avatars(String host) {
        return System.getProperty("doqa.api", host) + "images/avatars/";
    }

    /**
     * Builds the adapter on the first call. Any exception while building or creating the service
     * is printed and turns into null, so callers must check for null.
     */
    public static RestServices getServices() {
        try {
            if (restAdapter == null) {
                restAdapter = buildRestAdapter();
            }

            return restAdapter.create(RestServices.class);

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }
}
