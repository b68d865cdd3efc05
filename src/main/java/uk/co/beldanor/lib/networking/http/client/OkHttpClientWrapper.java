/*
 * Builds and caches one process-wide OkHttpClient whose requests are logged at BASIC level through
 * Timber. getInstance creates the client on its first call and returns that same object
 * afterwards, while getOkHttpClient and getLoggingInterceptor build new objects on each call.
 */
package uk.co.beldanor.lib.networking.http.client;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class OkHttpClientWrapper extends OkHttpClient {

    private static OkHttpClient client;

    public static OkHttpClient getInstance() {
        if (client == null) {
            // The debug tree is planted only when the client is first created, so the
            // interceptor's Timber.i lines have a tree to print to.
            Timber.plant(new Timber.DebugTree());

            client = getOkHttpClient();
        }

        return client;
    }

    public static OkHttpClient getOkHttpClient() {

        return new OkHttpClient.Builder()
                .addInterceptor(getLoggingInterceptor())
                .build();
    }

    public static HttpLoggingInterceptor getLoggingInterceptor() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Timber.i(message);
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return logging;
    }


}
