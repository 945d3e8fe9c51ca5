// Small replacement for the UpYun Android SDK (no registry serves it): a form upload to the backend stand-in.
package com.upyun.library.common;

import android.os.Handler;
import android.os.Looper;

import com.upyun.library.listener.UpCompleteListener;
import com.upyun.library.listener.UpProgressListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Sends a file and its parameters as a multipart form to ENDPOINT + bucket on a background thread,
 * reports progress, and calls onComplete(isSuccess, the answer's text) on the main thread.
 */
public class UploadEngine {
    /** The form endpoint: the backend stand-in on this machine unless -Dupyun.endpoint says otherwise. */
    public static final String ENDPOINT = System.getProperty("upyun.endpoint", "http://127.0.0.1:18917/upyun/");
    private static final String BOUNDARY = "----upyun-form-boundary";
    private static UploadEngine instance;

    public static synchronized UploadEngine getInstance() {
        if (instance == null) {
            instance = new UploadEngine();
        }
        return instance;
    }

    public void formUpload(final File file, final Map<String, Object> params, final String operator, final String passwordMd5,
                           final UpCompleteListener completeListener, final UpProgressListener progressListener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String answer;
                try {
                    // The form goes to ENDPOINT plus the bucket, a local server unless the system
                    // property is set, while UpYun's SDK posts to UpYun's own API host.
                    HttpURLConnection conn = (HttpURLConnection) new URL(ENDPOINT + params.get("bucket")).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Authorization", "UPYUN " + operator + ":" + passwordMd5);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    final long total = file.length();
                    OutputStream out = conn.getOutputStream();
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                                + text(param.getValue()) + "\r\n");
                    }
                    write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    InputStream in = new FileInputStream(file);
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        final long done = written;
                        if (progressListener != null) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onRequestProgress(done, total);
                                }
                            });
                        }
                    }
                    in.close();
                    write(out, "\r\n--" + BOUNDARY + "--\r\n");
                    out.close();
                    int code = conn.getResponseCode();
                    success = code / 100 == 2;
                    answer = read(success ? conn.getInputStream() : conn.getErrorStream());
                } catch (IOException e) {
                    answer = String.valueOf(e);
                }
                final boolean isSuccess = success;
                final String result = answer;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        completeListener.onComplete(isSuccess, result);
                    }
                });
            }
        }).start();
    }

    private static String text(Object value) {
        if (value instanceof Collection) {
            return new JSONArray((Collection) value).toString();
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value).toString();
        }
        return String.valueOf(value);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
