/*
 * Sends app requests synchronously through one shared OkHttp client and turns each reply into a
 * Response. sendRequest serializes the send entity of a POST or PUT into a JSON body, adds the
 * language header and an optional token header, and parses the reply with Gson. sendRequestPhoto
 * does the same for a multipart photo upload. In both, only status 200 yields OK with the typed
 * answer, other codes give ERROR with the body parsed as BaseResponseEntity, and network failures
 * set the local codes 999 for a timeout or 998 for other I/O errors. execute() blocks until the
 * reply arrives, so these methods belong on a background thread.
 */
package bz.kakaduapps.recipesmanager.core.server;

import android.util.Log;

import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.response.BaseResponseEntity;
import bz.kakaduapps.recipesmanager.core.entity.response.MainResponse;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestStatus;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HttpSenderV2 {

    private static final String TAG = "HttpSender";
    /**
     * Built on the first getHttpClient call and reused for every request, which lets OkHttp pool
     * connections across calls.
     */
    private static OkHttpClient httpClient;

    /**
     * The charset parameter makes OkHttp encode string bodies created with this type as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");


    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = getThreadSafeClient();
        }
        return httpClient;
    }

    private static Gson getGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
    }

    /**
     * Uses 5 s to connect and 20 s each for reading and writing; going over any of them raises
     * SocketTimeoutException, which sendRequest turns into code 999.
     */
    private static OkHttpClient getThreadSafeClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(5, TimeUnit.SECONDS);
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setWriteTimeout(20, TimeUnit.SECONDS);
        return client;
    }

    public static Response sendRequest(final Request request) {
        Log.i(TAG, "url = " + request.getUrl());
        Gson gson = getGson();
        OkHttpClient httpClient = getHttpClient();
        // Fully qualified because this package's own Request and Response classes shadow OkHttp's.
        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(request.getUrl());

        // Created before the call so that even a failed call returns a Response tied to this
        // request.
        Response responseResult = Response.createRequest(request);
        // With no body set the builder stays a GET, so PUT or POST with a null entity go out as GET.
        switch (request.getType()) {
            case DELETE:
                // With no argument, delete() sends DELETE without a body.
                builder.delete();
                break;
            case PUT:
                if (request.getSendEntity() != null) {
                    builder.put(RequestBody.create(JSON, gson.toJson(request.getSendEntity())));
                }
                break;
            // default sits just above GET and falls through to its break, so any other type is
            // sent as a plain GET.
            default:
            case GET:
                break;
            case POST:
                if (request.getSendEntity() != null) {
                    builder.post(RequestBody.create(JSON, gson.toJson(request.getSendEntity())));
                }
                break;
        }

        // No Content-Type header is added here; for POST and PUT the JSON media type on the body
        // supplies it.
        builder.addHeader("Language-code", Locale.getDefault().getLanguage());
        if (request.getToken() != null) {
            builder.addHeader("Login-token", request.getToken());
        }

        // Only the 200 branch with a successful parse changes this to OK.
        RequestStatus status = RequestStatus.ERROR;
        try {
            com.squareup.okhttp.Response responseOk = httpClient.newCall(builder.build()).execute();
            // Any code other than 200 goes to the branch below, which parses the error body.
            int code = responseOk.code();
            if (code == 200) {
                try {
                    // charStream() decodes with the charset named in the reply's Content-Type and
                    // falls back to UTF-8.
                    BaseResponseEntity result = gson.fromJson(responseOk.body().charStream(), request.getTypeOfAnswer());
                    responseResult.setAnswer(result);
                    status = RequestStatus.OK;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    BaseResponseEntity result = gson.fromJson(responseOk.body().charStream(), BaseResponseEntity.class);
                    responseResult.setAnswer(result);
                    status = RequestStatus.ERROR;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Closing the body releases the connection back to the client's pool.
            responseOk.body().close();
            // Set only once a reply has been read; when execute throws, the catch blocks set 999
            // or 998 instead.
            responseResult.setCodeAnswer(code);
        } catch (SocketTimeoutException e) {
            status = RequestStatus.ERROR;
            responseResult.setCodeAnswer(999);
        } catch (IOException e) {
            e.printStackTrace();
            status = RequestStatus.ERROR;
            responseResult.setCodeAnswer(998);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        responseResult.setStatus(status);
        return responseResult;
    }

    /**
     * Uploads one local photo as a multipart form and parses a 200 reply as MainResponse; as in
     * sendRequest, other codes are parsed as an error body.
     */
    public static Response sendRequestPhoto(final PhotoEntity entity, String url, String userToken) {
        Gson gson = getGson();
        OkHttpClient httpClient = getHttpClient();

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(url);

        // The Response records a POST with no send entity, since the body here is multipart rather
        // than JSON.
        Response responseResult = Response.createRequest(RequestType.POST, null, url);
        // The local link is used as a filesystem path; OkHttp reads the file while writing the
        // body, so a missing file surfaces as an IOException and code 998.
        File file = new File(entity.getLocalLink());

        Log.w(TAG, "url = " + url + "; file=" + file);

        // The form carries the recipe id, the update time, a fixed crtime of 1 and the sort order,
        // and the image goes in the files[] part under its own file name with type image/jpeg.
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("rid", String.valueOf(entity.getRecipeId()))
                .addFormDataPart("utime", String.valueOf(entity.getTimeUpdate()))
                .addFormDataPart("utime", String.valueOf(entity.getTimeUpdate()))
                .addFormDataPart("crtime", String.valueOf(1))
                .addFormDataPart("order", String.valueOf(entity.getSort()))
                .addFormDataPart("files[]", file.getName(), RequestBody.create(MEDIA_TYPE_JPG, file))
                .build();

        builder.post(requestBody);
        // The multipart body sets its own Content-Type with the boundary, so only the language and
        // token headers are added.
        builder.addHeader("Language-code", Locale.getDefault().getLanguage());
        if (userToken != null) {
            builder.addHeader("Login-token", userToken);
        }

        RequestStatus status = RequestStatus.ERROR;
        try {
            com.squareup.okhttp.Response responseOk = httpClient.newCall(builder.build()).execute();
            int code = responseOk.code();
            if (code == 200) {
                try {
                    // A 200 reply is always parsed as MainResponse, whatever the caller expects.
                    BaseResponseEntity result = gson.fromJson(responseOk.body().charStream(), MainResponse.class);
                    responseResult.setAnswer(result);

                    status = RequestStatus.OK;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Logs the HTTP reason phrase before the error body is parsed.
                    Log.d("PHOTO", responseOk.message());
                    BaseResponseEntity result = gson.fromJson(responseOk.body().charStream(), BaseResponseEntity.class);
                    responseResult.setAnswer(result);
                    status = RequestStatus.ERROR;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            responseOk.body().close();
            // As in sendRequest, the code is set only after a reply; failures of the call leave
            // 999 or 998.
            responseResult.setCodeAnswer(code);
        } catch (SocketTimeoutException e) {
            status = RequestStatus.ERROR;
            responseResult.setCodeAnswer(999);
        } catch (IOException e) {
            e.printStackTrace();
            status = RequestStatus.ERROR;
            responseResult.setCodeAnswer(998);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        responseResult.setStatus(status);
        return responseResult;
    }

}
