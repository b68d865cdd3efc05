/*
 * Builds Retrofit service implementations for the API at BuildConfig.API_URL, all sharing one Gson
 * setup. Each createService call makes a new OkHttpClient. Its first interceptor adds the stored
 * bearer token, JWTAuthenticator refreshes the token on a 401 and retries the request, and a disk
 * cache can be added. Gson parses the responses, and RxJava call adapters expose them.
 */
package uk.co.beldanor.lib.networking;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.account_models.RealmString;

public final class ICabbiServiceProvider {
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer";

    /**
     * Throws even when reached through reflection, so the class can only be used through its
     * static methods.
     */
    private ICabbiServiceProvider() {
        throw new AssertionError("prevent initialization of utility class");
    }

    private static final Gson sGson = new GsonBuilder()
            .serializeNulls().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getDeclaringClass().equals(RealmObject.class);
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).registerTypeAdapterFactory( new RequiredKeyAdapterFactory() ).registerTypeAdapter( new TypeToken<RealmList<RealmString>>(){}.getType(),
            RealmStringListTypeAdapter.INSTANCE ).create();


    /**
     * 2048 * 1024 = 2,097,152 bytes, the disk cache limit.
     */
    private final static int CACHE_SIZE_BYTES = 2048 * 1024;
    private static final String GZIP = "gzip";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Each call builds a fresh Retrofit and OkHttpClient, so services share no connection pool or
     * Cache object. The authenticator needs context, and when needsCache is true the cache
     * directory comes from it as well.
     */
    public static <S> S createService(@NonNull Class<S> serviceClass, Context context, boolean needsCache) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(uk.co.beldanor.lib.BuildConfig.API_URL)
                .client(getICabbiInterceptorClient(context, needsCache))
                .addConverterFactory(GsonConverterFactory.create(sGson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        return retrofit.create(serviceClass);
    }

    private static OkHttpClient getICabbiInterceptorClient(Context context, boolean needsCache) {
        Cache cache = null;
        // When needsCache is false, the client gets a null cache, which OkHttp treats as no
        // caching.
        if (needsCache){
            cache = new Cache(context.getCacheDir(), CACHE_SIZE_BYTES );
        }
        // The application interceptor reads the stored JWT on every request, so a token saved by
        // JWTAuthenticator applies to later calls. header() replaces any existing Authorization
        // value. OkHttp asks for gzip itself and unzips the reply before ResponseInterceptor, an
        // application interceptor too, reads it.
        return new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Request.Builder requestBuilder = request.newBuilder()
                                .header(AUTHORIZATION, BEARER + " " + AmberApp.getSettings().getJWTID());
                        request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                })
                .cache( cache )
                .retryOnConnectionFailure( true )
                .authenticator( new JWTAuthenticator( context ) )
                .addInterceptor( new ResponseInterceptor() )
                .build();
    }

}
