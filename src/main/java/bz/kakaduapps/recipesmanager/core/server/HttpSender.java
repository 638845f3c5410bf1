/*
 * Sends one JSON request synchronously over a shared Apache HttpClient and wraps the outcome in a
 * Response built from the Request. sendRequest picks the HTTP method from the request type,
 * serializes the send entity with Gson for POST and PUT, and adds language, content-type and
 * optional token headers. It then reads the whole reply body as UTF-8 text, ungzipping it when
 * needed. A 200 reply is parsed into the request's answer type and marks the status OK; any other
 * code is parsed as a BaseResponseEntity and leaves the status ERROR. Network failures are mapped
 * to the local codes 999 for timeouts and 998 for other I/O errors.
 */
package bz.kakaduapps.recipesmanager.core.server;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import bz.kakaduapps.recipesmanager.core.entity.response.BaseResponseEntity;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestStatus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Marked deprecated; HttpSenderV2 keeps the same sendRequest(Request) to Response contract over
 * OkHttp.
 */
@Deprecated
public class HttpSender {

    private static final String TAG = "HttpSender";
    /**
     * Created on the first getHttpClient call and reused by every later request.
     */
    private static DefaultHttpClient httpClient;

    public static DefaultHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = getThreadSafeClient();
        }
        return httpClient;
    }

    private static Gson getGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls().create();
    }

    /**
     * Sets a 5 s connect timeout and a 20 s socket read timeout, then builds the returned client
     * over a ThreadSafeClientConnManager with the same params and scheme registry, so the single
     * static client can serve requests from several threads.
     */
    private static DefaultHttpClient getThreadSafeClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
        ClientConnectionManager mgr = client.getConnectionManager();
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
    }

    public static Response sendRequest(final Request request) {
        Gson gson = getGson();
        HttpClient httpClient = getHttpClient();
        HttpRequestBase method = null;
        Response responseResult = Response.createRequest(request);
        // DELETE and GET carry no body; POST and PUT get one in the try block below.
        switch (request.getType()) {
            case DELETE:
                method = new HttpDelete(request.getUrl());
                break;
            case POST:
                method = new HttpPost(request.getUrl());
                break;
            case PUT:
                method = new HttpPut(request.getUrl());
                break;
            case GET:
                method = new HttpGet(request.getUrl());
                break;
            default:
                break;
        }

        // Starts as ERROR; only a 200 reply that parses without an exception switches it to OK.
        RequestStatus status = RequestStatus.ERROR;
        InputStream is = null;
        InputStreamReader isr = null;
        try {
            // Only POST and PUT extend HttpEntityEnclosingRequestBase, so only they get the
            // Gson-serialized send entity as a UTF-8 body, while DELETE and GET just log the URL.
            if (method instanceof HttpEntityEnclosingRequestBase) {
                ((HttpEntityEnclosingRequestBase) (method)).setEntity(new StringEntity(gson.toJson(request.getSendEntity()), "UTF-8"));
                Log.i(TAG, "ушло = " + gson.toJson(request.getSendEntity()));
            } else {
                Log.i(TAG, "ушло = GET - " + request.getUrl());
            }
            // Sends the device locale's language code, for example "en" on an English locale.
            method.addHeader("Language-code", Locale.getDefault().getLanguage());
            method.addHeader("Content-Type", "application/json");
            if (request.getToken() != null) {
                method.addHeader("Login-token", request.getToken());
            }
            HttpResponse response = httpClient.execute(method);
            HttpEntity httpEntity = response.getEntity();
            is = AndroidHttpClient.getUngzippedContent(httpEntity);
            isr = new InputStreamReader(is);
            // Recorded before the body is read; an I/O failure during reading later overwrites it
            // with 998.
            int code = response.getStatusLine().getStatusCode();
            responseResult.setCodeAnswer(code);

            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            // Each line is re-joined with "\n", so the text ends in a newline, which Gson ignores
            // as trailing whitespace.
            while ((line = in.readLine()) != null) {
                body.append(line).append("\n");
            }
            Log.w(TAG, "пришло = " + body.toString());

            // Only exactly 200 counts as success; a 201 or 204 reply goes to the error branch.
            if (code == 200) {
                try {
                    BaseResponseEntity result = gson.fromJson(body.toString(), request.getTypeOfAnswer());
                    responseResult.setAnswer(result);
                    status = RequestStatus.OK;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Error replies are always read as the base entity type, whatever answer type
                    // the request expects.
                    BaseResponseEntity result = gson.fromJson(body.toString(), BaseResponseEntity.class);
                    responseResult.setAnswer(result);
                    status = RequestStatus.ERROR;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (SocketTimeoutException e) {
            status = RequestStatus.ERROR;
            responseResult.setCodeAnswer(999);
        } catch (IOException e) {
            e.printStackTrace();
            status = RequestStatus.ERROR;
            responseResult.setCodeAnswer(998);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Set last so that every path, including the caught failures, returns a Response with a
        // status.
        responseResult.setStatus(status);
        return responseResult;
    }

}
