/*
 * Logs each OkHttp request and response, and rewrites HTTP 200 responses whose JSON body does not
 * report success into 403 responses, so callers that only check the status code treat them as
 * failures. intercept reads the whole response body into a string once and logs it. It then
 * rebuilds the response on every path with a fresh body made from that string, because the
 * original body cannot be read again. bodyToString serialises the request body only for the log
 * line.
 */
package uk.co.beldanor.lib.networking;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;

import timber.log.Timber;

class ResponseInterceptor implements Interceptor  {


    /**
     * The success key must hold exactly the string "1"; a numeric 1 parsed by JSONObject is not a
     * String and fails the equals check below.
     */
    private static final String ICABBI_SUCCESS_CODE = "1";
    private static final String ICABBI_SUCCESS_KEY = "success";
    private static final String ICABBI_DESCRIPTION_KEY = "description";


    /**
     * Divisor that turns a nanoTime difference into milliseconds, e.g. 2,500,000 ns / 1e6 = 2.5ms.
     */
    private static final double NANOS_PER_MILLISECOND = 1e6;


    private static final String UTF_8 = "UTF-8";
    private static final int HTTP_STATUS_OK = 200;
    private static final int HTTP_STATUS_FORBIDDEN = 403;


    @Override
    public Response intercept(Chain chain) throws IOException {


        Request request = chain.request();


        // t1 is taken before proceed and t2 after the body has been read, so the logged time
        // covers both the network call and the body download.
        long t1 = System.nanoTime();
        Timber.d("Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers());
        Timber.d("REQUEST BODY BEGIN%n%s%nREQUEST BODY END", bodyToString(request));


        Response response = chain.proceed(request);




        // Body can only be consumed once per message or it is thrown away...
        // hence create a new copy but get content type to construct a new ResponseBody
        ResponseBody modelData = response.body();


        // Reading the body consumes it, so every branch below attaches a new body built from
        // strBody; modelData is kept only for its content type.
        String strBody
                = response.body().string();


        long t2 = System.nanoTime();


        Timber.d("Received response for %s in %.1fms%n%sResponse Code: %s",
                response.request().url(), (t2 - t1) / NANOS_PER_MILLISECOND, response.headers(), String.valueOf(response.code()));
        Timber.d("RESPONSE BODY BEGIN:%n%s%nRESPONSE BODY END", strBody);




        if (response.code() == HTTP_STATUS_OK) {
            try {

                // Check the success key and create an appropriate response for
                // Retrofit to interpret
                JSONObject obj = new JSONObject(strBody);
                // A missing success key makes get throw, and a body that is not JSON makes the
                // constructor throw; both end in the catch and become 403.
                if (!ICABBI_SUCCESS_CODE.equals(obj.get(ICABBI_SUCCESS_KEY))) {

                    if (obj.has(ICABBI_DESCRIPTION_KEY)) {
                        // The description text becomes the HTTP message so the caller can show it;
                        // the body is passed on unchanged.
                        response = response.newBuilder()
                                .code(HTTP_STATUS_FORBIDDEN)
                                .message(obj.get(ICABBI_DESCRIPTION_KEY).toString())
                                .body(ResponseBody.create(modelData.contentType(), strBody.getBytes(UTF_8)))
                                .build();
                    } else {
                        response = response.newBuilder()
                                .code(HTTP_STATUS_FORBIDDEN)
                                .body(ResponseBody.create(modelData.contentType(), strBody.getBytes(UTF_8)))
                                .build();
                    }

                } else {
                    response = response.newBuilder()
                            .body(ResponseBody.create(modelData.contentType(), strBody.getBytes(UTF_8)))
                            .build();
                }

            } catch (Exception t) {
                // Any parse failure on a 200 is turned into a 403 that still carries the original
                // body.
                Timber.e(t);
                response = response.newBuilder()
                        .code(HTTP_STATUS_FORBIDDEN)
                        .body(ResponseBody.create(modelData.contentType(), strBody.getBytes(UTF_8)))
                        .build();
            }


        } else {
            // Just proceed with normal response code
            response = response.newBuilder()
                    .body(ResponseBody.create(modelData.contentType(), strBody.getBytes(UTF_8)))
                    .build();
        }


        return response;
    }


    // Reads the body of a copy of the request for logging
    private static String bodyToString(@NonNull final Request request) {
        try {
            final Request copy = request.newBuilder().build();

            final RequestBody body = copy.body();
            // Requests without a body, such as GET, log "No Body."; an IOException while writing
            // logs the fixed text instead of failing the call.
            if (body == null) {
                return "No Body.";
            }

            // writeTo serialises the body into an in-memory Okio buffer, which is then decoded as
            // UTF-8 for the log.
            final Buffer b = new Buffer();
            body.writeTo(b);
            return b.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }
}
