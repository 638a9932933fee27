package com.branevia.mobile.logging;

import com.branevia.mobile.api.API;

import java.io.File;
import java.net.URL;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A bug report upload: text fields and files sent as one multipart/form-data POST to the given
 * address, asynchronously, through the app's shared OkHttp client.
 */
public class Report {

    private static final MediaType BINARY = MediaType.parse("application/octet-stream");

    private URL url;
    private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

    public Report to(URL url) {
        this.url = url;
        return this;
    }

    /**
     * A null value leaves the field out.
     */
    public Report field(String name, String value) {
        if (value != null)
            body.addFormDataPart(name, value);
        return this;
    }

    public Report field(String name, File file) {
        body.addFormDataPart(name, file.getName(), RequestBody.create(BINARY, file));
        return this;
    }

    /**
     * Posts the report; the callback hears of the answer or the failure on OkHttp's thread.
     */
    public void send(Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(body.build())
                .build();
        API.getClient().newCall(request).enqueue(callback);
    }
}
