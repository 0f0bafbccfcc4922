/*
 * Central-server entry point for API calls: GET is handled as POST, and every request goes to
 * EERequestHandler's multi-probe handler.
 */
package com.me.opmanager.itomee;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The API on the central server: each call goes on to the probe(s) it names.
 */
public class EEAPIServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            EERequestHandler.getInstance().multiProbeRequestHandler(req, res);
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
