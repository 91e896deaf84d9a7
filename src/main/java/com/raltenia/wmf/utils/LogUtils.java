package com.raltenia.wmf.utils;

/**
 * All methods are no-ops, so log arguments are built but never written.
 */
public class LogUtils {

    // 日志输出已关闭，以下方法均不执行任何操作
    public static void logInfo(String msg) {
    }

    public static void logDebug(String msg) {
    }

    public static void info(String msg) {
    }

    public static void debug(String msg) {
    }


}
