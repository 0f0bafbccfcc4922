/*
 * Serves a probe's startup download: GET and POST share one path, and the URL-encoded regionID
 * header is decoded and checked with authKey against ProbeDetails before the startup DataObject is
 * written as UTF-8 XML.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a probe's startup download with the startup DataObject as XML, once its regionID and
 * authKey headers pass the same check as FileCollector's.
 */
public class StartUpDownloadServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String regionID = request.getHeader("regionID");
		String authKey = request.getHeader("authKey");
		// A missing header short-circuits to 401 before any lookup; decoding undoes the URLEncoder
		// encoding that probes apply to regionID.
		if (regionID == null || authKey == null
				|| !ProbeAuthenticationHandler.getInstance().validateAuthKey(URLDecoder.decode(regionID, "UTF-8"), authKey)) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
			OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: " + request.getRemoteHost(), null);
			return;
		}
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		// String.valueOf writes the text "null" rather than failing if constructDO returns null.
		response.getWriter().write(String.valueOf(StartUpDownloadHandler.getInstance().constructDO()));
	}
}
