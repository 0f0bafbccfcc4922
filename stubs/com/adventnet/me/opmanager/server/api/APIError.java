// Stand-in for the API layer's error answers: {"error":{"code":..,"message":..}} with that HTTP status.
package com.adventnet.me.opmanager.server.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIError {

    public static void unAuthorizedAccess(HttpServletRequest req, HttpServletResponse res) throws IOException {
        send(res, 401, "You are not authorized to access this resource.");
    }

    public static void probeNotReachable(HttpServletRequest req, HttpServletResponse res, String message) throws IOException {
        send(res, 503, message);
    }

    public static void genError(HttpServletRequest req, HttpServletResponse res) throws IOException {
        send(res, 500, "Unable to process the request.");
    }

    public static void probeRequestFailed(HttpServletRequest req, HttpServletResponse res) throws IOException {
        send(res, 502, "The probe failed to process the request.");
    }

    static void send(HttpServletResponse res, int code, String message) throws IOException {
        res.setStatus(code);
        res.setContentType("application/json");
        JSONObject error = new JSONObject().put("code", code).put("message", message);
        res.getOutputStream().write(new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
    }
}
