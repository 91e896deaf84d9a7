package com.raltenia.wmf.utils;

/**
 * Top-level name of HttpCallback.FileCallback: the response body is written to dirPath/fileName.
 */
public abstract class FileCallback extends HttpCallback.FileCallback {

    public FileCallback(String dirPath, String fileName) {
        super(dirPath, fileName);
    }
}
