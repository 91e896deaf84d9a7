/*
 * Bridges OkHttp's background callbacks to the Android main thread. Subclasses decode a response
 * in parseResponse, which postResponse runs on the calling thread before posting onSuccess. If
 * parseResponse throws a RuntimeException, postResponse routes it to postFailure, which posts
 * onFailure. All callbacks share one static main-looper Handler, which FileCallback also uses to
 * post download progress. FileCallback streams the body to a file and StringCallback reads it as
 * text, and both report read errors as RuntimeException so they reach onFailure.
 */
package com.raltenia.wmf.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 抽象 HTTP 回调，负责将后台线程结果抛到主线程
 */
public abstract class HttpCallback<T> {
    /**
     * One Handler on the main Looper, shared by every callback and by the upload progress wrapper
     * in HttpRequest, so onSuccess, onFailure and onProgress run on the UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onFailure(Call call, Exception e);

    public abstract void onSuccess(T t);

    /**
     * Empty by default. FileCallback reports 0–100 percentages through it, while HttpRequest's
     * upload wrapper reports 0–1 fractions.
     */
    public void onProgress(float progress, long total) {
    }

    //解析service内容
    public abstract T parseResponse(Call call, Response response);

    public void postFailure(Call call, Exception i) {
        mainHandler.post(new Runnable() {
            public void run() {
                onFailure(call, i);
            }
        });
    }

    /**
     * parseResponse runs on the OkHttp thread that delivered the response, so body reading and
     * file writing stay off the UI thread. Only onSuccess is posted, or onFailure when
     * parseResponse throws.
     */
    public void postResponse(Call call, Response response) {
        T t;
        try {
            // Only RuntimeException is caught. parseResponse declares no checked exceptions, and
            // both callbacks here wrap their I/O errors in RuntimeException so that failures land
            // in onFailure.
            t = (T)parseResponse(call,response);
        } catch (RuntimeException e) {
            postFailure(call, e);
            return;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                onSuccess(t);
            }
        });
    }

    /**
     * Writes the response body to dirPath/fileName, creating missing directories, and onSuccess
     * receives the resulting File.
     */
    public static abstract class FileCallback extends HttpCallback<File> {

        private final String dirPath;
        private final String fileName;

        public FileCallback(String dirPath, String fileName) {
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        @Override
        public File parseResponse(Call call, Response response) {
            File f = null;

            InputStream is = null;
            byte[] buf = new byte[8192];
            int len = 0;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                final long total = response.body().contentLength();

                // 写到下载好的文件夹
                long sum = 0;
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                f = new File(dir, fileName);
                // FileOutputStream truncates any existing file with the same name.
                fos = new FileOutputStream(f);

                while ((len = is.read(buf)) != -1) {
                    sum += len;
                    final long finalSum = sum;
                    fos.write(buf, 0, len);

                    // One post per read of at most 8192 bytes. The value is a 0–100 percentage,
                    // e.g. 4096 of 16384 bytes reports 25.0. None when the length is unknown (-1).
                    if (total > 0) mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgress(finalSum * 100f / total, total);
                        }
                    });
                }
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the partial file is deleted and the error is rethrown as
                // RuntimeException, which postResponse turns into onFailure.
                if (f != null) {
                    f.delete();
                }
                f = null;
                throw new RuntimeException(e);
            } finally {
                try {
                    // Closed in finally so the response is released on both success and failure;
                    // close errors are ignored.
                    response.body().close();
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }
            }
            return f;
        }
    }


    /**
     * Reads the whole body into memory as a String. An IOException becomes a RuntimeException with
     * message "failure", which postResponse reports through onFailure.
     */
    public static abstract class StringCallback extends HttpCallback<String> {
        @Override
        public String parseResponse(Call call,Response response) {
            String str="";
            try {
                str= response.body().string();
            } catch (IOException e) {
                throw new RuntimeException("failure", e);
            }
            return str;
        }
    }
}
