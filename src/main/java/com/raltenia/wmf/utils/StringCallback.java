package com.raltenia.wmf.utils;

/**
 * Top-level name of HttpCallback.StringCallback: onSuccess receives the response body as text.
 */
public abstract class StringCallback extends HttpCallback.StringCallback {
}
