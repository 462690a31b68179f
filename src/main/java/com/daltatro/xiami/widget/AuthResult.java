/*
 * Parses the auth result map into fields. resultStatus, memo and result are copied as given.
 * result is then split on "&" into key=value pieces, from which result_code and auth_code are
 * taken. A null map or a null result leaves the remaining fields null.
 */
package com.daltatro.xiami.widget;

import java.util.Map;

/**
 * The result map of the Alipay AuthTask: resultStatus, memo and result, whose "&"-separated
 * fields hold result_code and auth_code.
 */
public class AuthResult {

    private String resultStatus;
    private String memo;
    private String result;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
        result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // Only the first "=" splits a piece, so values may contain "="; pieces without "=" are
        // skipped, and a repeated key keeps its last value.
        for (String field : result.split("&")) {
            int eq = field.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = field.substring(0, eq);
            String value = field.substring(eq + 1);
            // Strips one pair of surrounding quotes, e.g. auth_code="ab" gives ab; the length
            // check keeps a lone quote from counting as both ends.
            if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                value = value.substring(1, value.length() - 1);
            }
            if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("auth_code")) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
