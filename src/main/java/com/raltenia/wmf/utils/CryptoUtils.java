package com.raltenia.wmf.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * 密码密文与 id 列表转换
 */
public class CryptoUtils {

    /**
     * Password as sent to the server: SHA-256 of the UTF-8 text, 64 lower-case hex digits.
     */
    public static String encode(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same form as encode, so a password set at registration matches the one sent at log-in.
     */
    public static String encrypt(String plain) {
        return encode(plain);
    }

    /**
     * [{"id": …}, …] from the "id" of each map.
     */
    public static JSONArray listToJson(List<Map<String, Object>> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map<String, Object> map : list) {
            JSONObject item = new JSONObject();
            item.put("id", map.get("id"));
            array.put(item);
        }
        return array;
    }

    public static JSONArray toJson(List<Map<String, Object>> list) throws JSONException {
        return listToJson(list);
    }
}
