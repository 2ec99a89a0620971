// Stand-in for the Melvarel push SDK (com.melvarel.sdk, not served here): WebServiceSyncCaller, one blocking HTTP call to the SDK's web
// service (run off the main thread by WebServiceCaller) and the hand-over of its result.
package com.melvarel.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WebServiceSyncCaller {
    public static class Result {
        int code;
        String body;
        Exception exception;
    }

    Result b(String endPoint, String method, String content, String origin, String params, String deviceId, Context context) {
        Result result = new Result();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endPoint + (params == null || params.isEmpty() ? "" : "?" + params)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Origin", origin);
            connection.setRequestProperty("X-Device-Id", deviceId);
            if (content != null && !content.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            result.code = connection.getResponseCode();
            InputStream in = result.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                in.close();
            }
            result.body = bytes.toString("UTF-8");
            connection.disconnect();
        } catch (Exception e) {
            result.exception = e;
        }
        return result;
    }

    void a(Result result, SMCallback callback) {
        if (result.exception == null && result.code >= 200 && result.code < 300) callback.onSuccess(result.body);
        else callback.onError(result.code, result.exception);
    }
}
