package com.mitaza.mbloads.webservices;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Sends one request and blocks until the reply body has been read, so it must run off the main
 * thread. The reply body is returned as it came. When no reply arrives (an I/O failure, or a
 * failed reply without a body) the result is WSConstants.getNetworkError(), which the request
 * classes parse like a server answer.
 */
public class WSUtil {

    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(WSConstants.CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        client.setReadTimeout(WSConstants.CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        client.setWriteTimeout(WSConstants.CONNECTION_TIMEOUT, TimeUnit.SECONDS);
    }

    public String callServiceHttpPost(String url, RequestBody requestBody) {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        return execute(request);
    }

    public String callServiceHttGet(String url) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        return execute(request);
    }

    private String execute(Request request) {
        try {
            Response response = client.newCall(request).execute();
            String body = response.body().string();
            if (!response.isSuccessful() && body.trim().length() == 0) {
                return WSConstants.getNetworkError();
            }
            return body;
        } catch (IOException e) {
            e.printStackTrace();
            return WSConstants.getNetworkError();
        }
    }
}
