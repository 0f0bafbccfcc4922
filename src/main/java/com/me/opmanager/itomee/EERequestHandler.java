/*
 * Forwards API requests from the central server to a probe's web server and relays the probe's
 * answer back to the caller. multiProbeRequestHandler checks probe access, then either passes the
 * request straight to eeProbeRequestHandler or, for probe ID -1 on a listed bulk API, groups the
 * targeted alarms or devices by owning probe through EERequestUtil and forwards one rewritten
 * request per group. eeProbeRequestHandler builds an outbound request carrying an encrypted user
 * ID and the probe's auth key. It sends it as a GET, a multipart POST or a form POST, and maps
 * connection failures and status codes to API errors. In multi-probe mode per-probe failures are
 * only logged, and one summary message is written after the loop.
 */
package com.me.opmanager.itomee;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.AlarmApiHandler;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import itom.framework.http.ITOMHttpClient;
import itom.framework.http.ITOMHttpClientBuilder;
import itom.framework.http.ITOMHttpRequest;
import itom.framework.http.ITOMHttpResponse;
import itom.framework.http.attr.NVPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class EERequestHandler {

	/**
	 * Created lazily in getInstance. The synchronized accessor keeps concurrent first calls from
	 * building two instances and two HTTP clients.
	 */
	private static EERequestHandler handle = null;

	/**
	 * Shared by all requests. It holds only the fixed list of bulk APIs that may be split across
	 * probes.
	 */
	EERequestUtil eeUtil = new EERequestUtil();

	public static synchronized EERequestHandler getInstance(){
		if(handle == null){
			handle = new EERequestHandler();
		}
		return handle;
	}

	/**
	 * Built once in the constructor and reused by every forwarded request, including the multipart
	 * uploads handed to PostMultiPartData.
	 */
	private final ITOMHttpClient client;

	/**
	 * These parameters are read through SecurityRequestWrapper.getXMLParameter and re-serialised
	 * to an XML string, instead of being copied from the raw parameter values.
	 */
	private static List<String> keysWhichUsedSecurityRequestWrapper = Arrays.asList(new String[]{"matchCriteriaXML","rearmCriteriaXML"});

	private EERequestHandler(){	

		// 60-second timeout with the proxy disabled, so calls go directly to the probe URL.
		ITOMHttpClientBuilder builder = ITOMHttpClientBuilder.create().setTimeout(60000).disableProxy().registerClient("ee-client");
		// Host name verification is skipped only when the system property http.ee.ignore.hnv
		// parses as true. An absent property or any other value keeps verification on.
		if (Boolean.parseBoolean(System.getProperty("http.ee.ignore.hnv", "false")))
		{
			builder.ignoreHostNameVerification();
		}
		client = builder.build();
	}

	private String getProbeURLByProbeID(long probeID){
		return RegionalServerHandler.getInstance().getProbeURL(probeID);
	}
	private String getProbeAuthKeyByProbeID(long probeID){
		// Looks up the probe record by its ID in string form and uses its NAME entry as the region
		// name for the auth key lookup.
		HashMap probeDetails = OpmeeHandler.getInstance().getProbeMapByProbeID(probeID+"");
		String probeName = probeDetails.get("NAME").toString();
		return ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(probeName);
	}

	public void multiProbeRequestHandler (HttpServletRequest request, HttpServletResponse response)  throws Exception{
		// In scalability mode, interface-group users are refused before any probe access check
		// runs.
		Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if((intfGrpLoginID != null) && EEFrameworkUtil.isOPMEEScalabilityMode) {
            APIError.unAuthorizedAccess(request,response);
            return;
        }

		if (UserUtil.getInstance().userSpecificProbeAccessEnabled()) {
			long userId = APIUtil.getInstance().getUserId();
			// eeProbeID must be present and numeric here, or parseLong throws. -1 stands for all
			// probes, so it requires all-probe access rather than access to a single probe.
			long probeId = Long.parseLong(request.getParameter("eeProbeID"));
			boolean isUserGrantedAccessToProbe = probeId == -1 ? UserUtil.getInstance().isAllProbesAccessUser(userId): UserUtil.getInstance().checkIfUserHasAccessToProbe(userId, probeId);
			if (!isUserGrantedAccessToProbe) {
				OpManagerLogger.DISTOUT.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request URI : " + request.getRequestURI() + " is blocked. User : " + userId + " doesn't have access to Probe : "+ probeId, 3);
				APIError.unAuthorizedAccess(request, response);
				return;
			}
		}
		// Only -1 on one of the allowed bulk paths is split. Every other request, including -1 on
		// other paths, goes straight to eeProbeRequestHandler.
		if ("-1".equals(request.getParameter("eeProbeID")) && eeUtil.isAllowedAPIS(request)) {
			String probeId = "";
			Map<String, String> paramMap = eeUtil.getParam(request);
			String paramValue = paramMap.get("paramValue");
			String moduleType = paramMap.get("moduleType");
			// Example: alarmId=a,b,c with a and c on probe 5 and b on probe 7 gives {5:"a,c",
			// 7:"b"}. That means two forwarded requests, with multiProbeResponse true.
			Map<String, String> probeIdWithParams = eeUtil.getProbeIDWithParams(paramValue, moduleType);
			boolean multiProbeResponse = (probeIdWithParams.size() > 1);
			for (Map.Entry<String, String> set : probeIdWithParams.entrySet()) {
				probeId = set.getKey();
				String allValues = set.getValue();
				APIServletRequestWrapper wrappedRequest = eeUtil.setParam(request, probeId, allValues, moduleType);
				wrappedRequest.removeParameter("eeProbeID");
				wrappedRequest.setParameter("eeProbeID", probeId);
				// Alarms grouped under -1 are processed locally by AlarmApiHandler instead of
				// being sent to a probe.
				if (moduleType.equals("alarm") && "-1".equals(probeId)) {
					wrappedRequest.setParameter("multiProbe", String.valueOf(multiProbeResponse));
					AlarmApiHandler handler = new AlarmApiHandler();
					handler.processRequest(wrappedRequest, response);
				} else {
					eeProbeRequestHandler(wrappedRequest, response, multiProbeResponse);
				}
				OpManagerLogger.DISTOUT.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request forwarded to the probe  " + probeId + " with param values " + allValues, 3);
			}

			// With more than one group, no per-probe call wrote to the response, so one generic
			// message is written here. With exactly one group, the forwarded call already wrote
			// the response.
			if (multiProbeResponse) {
				String msg = NmsUtil.GetString("webclient.multiprobe.operation");
				response.setContentType("application/json");
				response.getOutputStream().write((new JSONObject().put("result", new JSONObject().put("message", msg))).toString().getBytes());
			} else if (moduleType.equals("alarm") && probeIdWithParams.size() == 0) {
				String msg = MessageFormat.format(NmsUtil.GetString("webclient.api.alarmdetails.notfound"), paramValue);
				response.setContentType("application/json");
				response.getOutputStream().write((new JSONObject().put("error", new JSONObject().put("message", msg))).toString().getBytes());
			}
		} else {
			eeProbeRequestHandler(request,response, false);
		}
	}

	/**
	 * When multiProbeResponse is true, the caller owns the final response. Failures are then only
	 * logged, and no probe data is written to the response.
	 */
	public void eeProbeRequestHandler(HttpServletRequest request, HttpServletResponse response, boolean multiProbeResponse) throws Exception{
		String probeId = request.getParameter("eeProbeID");
		UserCacheUtil.getInstance();
		// Long.valueOf throws on a missing or non-numeric eeProbeID before anything is sent.
		String probeAuthKey = getProbeAuthKeyByProbeID(Long.valueOf(probeId));
		String uri = request.getRequestURI();
		// The probe base URL is prefixed to the incoming request path, so the probe receives the
		// same API path.
		uri = getProbeURLByProbeID(Long.valueOf(probeId)) + uri;
		String probeURL = getProbeURLByProbeID(Long.valueOf(probeId));
		String queryString = request.getQueryString();
		// The trimmed query string only feeds getAdditionalParamsFromQueryString. This keeps the
		// central apiKey and eeProbeID out of the forwarded parameters.
		queryString = this.removeUnwantedParamsFromRequest(queryString);
		String localeSetInHeader = request.getHeader("Accept-Language");
		if(localeSetInHeader==null){localeSetInHeader= "en-us";}

		long userID;
		// Session users are resolved from the principal name. API-key calls resolve the user from
		// the apicache entry keyed by the apiKey parameter.
		if(request.getUserPrincipal() != null) {
			userID = MickeyLiteUtil.getUserId(request.getUserPrincipal().getName());
		} else {
			OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", request.getParameter("apiKey"));
			userID = apicache.getUserId();
		}
		ITOMSecurityUtil itomUtil = ITOMSecurityUtil.getInstance();
		// The user ID is encrypted with the Base64 form of the ITOMEE UEKey external auth key, and
		// sent in the userId header.
		String key = new String(Base64.getEncoder().encode(itomUtil.getExternalAuthKey("ITOMEE", "UEKey").getBytes()));
		String encryptedUserID = itomUtil.encryptWithKey(key, String.valueOf(userID));

		ITOMHttpRequest itomHttpRequest = ITOMHttpRequest.create();
		itomHttpRequest.setHeader("reqFrm", "CServ");
		itomHttpRequest.setHeader("Accept-Language",localeSetInHeader);
		itomHttpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		itomHttpRequest.setHeader("userId", encryptedUserID);
		itomHttpRequest.setHeader("sellang", APIUtil.getInstance().getUserLocale());
		itomHttpRequest.setHeader("isIntfGroupUser", GroupUserUtil.getInstance().isIntfGroupUser()+"");
		itomHttpRequest.setHeader("eeAuthKey", probeAuthKey);
		String sessionID = String.valueOf(request.getSession().getId());
		itomHttpRequest.setContext(sessionID);
		ITOMHttpResponse itomHttpResponse = null;
		String contentType = request.getContentType();

		// Removing apiKey and eeProbeID from the wrapper keeps them out of the parameter map that
		// getRequestParams copies.
		APIServletRequestWrapper reqWrapper = new APIServletRequestWrapper(request);

		reqWrapper.removeParameter("apiKey");
		reqWrapper.removeParameter("eeProbeID");

		itomHttpRequest.setUrl(uri);

		List<NVPair> paramsList = getRequestParams(queryString, reqWrapper);
		
		try {
			// GET puts the parameters in the query string. Multipart also puts them in the query
			// string, because the body carries the files. Every other method sends them as a
			// form-encoded body.
			if("GET".equals(reqWrapper.getMethod())) {
				itomHttpRequest.addQueryParams(paramsList);
				itomHttpResponse = client.executeOpen(itomHttpRequest.Get());
			} else if(contentType != null && contentType.contains("multipart/form-data")) {
				itomHttpRequest.addQueryParams(paramsList);
				String boundary = null;
				if(contentType.contains("boundary=")) {
					// The boundary is everything after "boundary=". For example,
					// "multipart/form-data; boundary=XyZ" gives "XyZ". Without a boundary,
					// PostMultiPartData sends nothing and returns null.
					boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
				}
				// Replaces the form-encoded Content-Type set earlier with the original multipart
				// type, boundary included.
				itomHttpRequest.setHeader("Content-Type",contentType);
				itomHttpResponse = this.PostMultiPartData(reqWrapper, boundary, itomHttpRequest, client);
			} else {
				itomHttpRequest.addFormData(paramsList);
				itomHttpResponse = client.executeOpen(itomHttpRequest.Post());
			}
			
		}
		catch(SSLHandshakeException ex) {
			if(multiProbeResponse){
				OpManagerLogger.DISTERR.fail("SSL Certificate Mismatch found.  Please update the proper details :: " + OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId).longValue()), ex);
				return;
			}else{
				// Host name mismatches get their own message naming the probe. Any other handshake
				// failure gets the certificate mismatch message with the probe URL.
				if(ex.getMessage().contains("No subject alternative") || ex.getMessage().contains("No name matching")) {
					APIError.probeNotReachable(request , response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.hostmismatch"), OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId).longValue())));
					return;
				}else{
					APIError.probeNotReachable(request , response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.sslmismatch"), probeURL, probeURL));
					return;
				}
			}
		}
		catch (NoRouteToHostException ex){
			if(multiProbeResponse){
				OpManagerLogger.DISTERR.fail("Unable to complete the request.The probe host cannot be reached because of an intervening firewall, or if an intermediate router is down :: " + OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId).longValue()), ex);
				return;
			}else{
				APIError.probeNotReachable(request , response, NmsUtil.GetString("webclient.opmee.centralcall.noroutetohost"));
				return;
			}
		}catch (UnknownHostException e) {
			if(multiProbeResponse){
				OpManagerLogger.DISTERR.fail("Unable to resolve the hostname. Please check your DNS settings and ensure probe server is reachable :: " + OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId).longValue()) , e);
				return;
			} else {
				APIError.probeNotReachable(request, response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.unknownhost"), probeURL));
				return;
			}
		}
		catch(Exception ex){
			// Any other failure is logged with both probe names, whatever the mode, before the
			// error is reported or skipped.
			OpManagerLogger.DISTERR.fail("EERequestHandler :: Unable to reach probeName : "+OpmeeHandler.getInstance().getProbeDisplayName(probeId) + " probDisplayName " + OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)), ex);
			if(multiProbeResponse){
				return;
			}else{
				APIError.probeNotReachable(request , response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.probenotrunning"), probeURL, probeURL));
				return;
			}
		}

		// A null response comes from PostMultiPartData when the upload was not sent.
		if(itomHttpResponse == null) {
			if(multiProbeResponse){
				return;
			} else {
				APIError.genError(request,response);
				return;
			}
		}

		int responseCode = itomHttpResponse.getStatusCode();
		if(responseCode == 200) {

			// A probe can answer 200 with its login page. That is reported as unauthorized (in
			// multi-probe mode only logged) rather than passed through.
			String isLoginPage = itomHttpResponse.getHeader("isLoginPage");
			if("true".equals(isLoginPage)) {
				itomHttpResponse.close();
				if(multiProbeResponse){
					OpManagerLogger.DISTERR.fail("EERequestHandler :: Probe answered with its login page :: " + OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId).longValue()), null);
					return;
				}
				APIError.unAuthorizedAccess(request, response);
				return;
			}
			if(multiProbeResponse){
				// The body is read only for logging. Nothing is written to the servlet response,
				// because the caller writes the summary.
				String responseData = itomHttpResponse.getResponseAsString();
				OpManagerLogger.DISTOUT.log("EEREQUESTHANDLER :: eeProbeRequestHandler :: Multiprobe operation has been initiated. Response for the probe " + OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)) + " :: " +responseData, 3);
			}else{
				String contentTypeHeader = itomHttpResponse.getHeader("Content-Type");
				// A JSON body is copied whole into memory and given an Expires of 0. Any other
				// content is streamed in 8 KB chunks, keeping the probe's Content-Type and
				// Content-Disposition, so downloads keep their file name.
				if(contentTypeHeader != null && contentTypeHeader.indexOf("json") != -1) {
					response.setContentType("application/json");
					response.setDateHeader("Expires", 0L);
					byte[] data = itomHttpResponse.getData();
					response.getOutputStream().write(data);
				} else {
					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;
					response.setContentType(itomHttpResponse.getHeader("Content-Type"));
					String contentDispos = itomHttpResponse.getHeader("Content-Disposition");
					if(contentDispos != null) {
						response.setHeader("Content-Disposition", contentDispos);
					}
					response.setDateHeader("Expires", 5000L);
					try {
						int byteRead;
						bis = new BufferedInputStream(itomHttpResponse.getInputStream(), 8192);
						bos = new BufferedOutputStream(response.getOutputStream());
						byte[] buffer = new byte[8192];
						while ((byteRead = bis.read(buffer)) > 0) {
							bos.write(buffer, 0, byteRead);
						}
						bos.flush();
						// Nulled after a successful flush so that the finally block does not close
						// the servlet output stream.
						bos = null;
					} catch(Exception e) {
						e.printStackTrace();
						// Left open and thrown on, so the container ends the response as failed
						// instead of completing a truncated file.
						bos = null;
						throw e;
					} finally {
						if(bis != null) {
							bis.close();
						}
						if(bos != null) {
							bos.close();
						}
					}
				}
			}

			// Releases the probe connection once the body has been consumed or logged.
			if(itomHttpResponse != null) {
				itomHttpResponse.close();
			}

		} else if(responseCode == 400 && !multiProbeResponse) {
			itomHttpResponse.close();
			APIError.probeNotReachable(request , response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.badrequest"), probeURL, probeURL));
			return;
		} else {
			itomHttpResponse.close();
			// In multi-probe mode a failed probe, 400 included, is only logged, as above.
			OpManagerLogger.DISTERR.fail("EERequestHandler :: Unable to reach probeName : "+ OpmeeHandler.getInstance().getProbeDisplayName(probeId) + " probDisplayName " + OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)) + " response code : " + responseCode, null);
			if(!multiProbeResponse){
				APIError.probeRequestFailed(request, response);
			}
		}
	}

	/**
	 * Rebuilds the query string without eeProbeID and apiKey. Pairs pass through a HashMap, so
	 * order is not kept and a repeated key keeps only its last value. For example,
	 * "a=1&eeProbeID=3&a=2" becomes "a=2". Values stay in their encoded form, and a null input
	 * returns null.
	 */
	private String removeUnwantedParamsFromRequest(String queryString){
		if (queryString == null) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Split the query string into individual parameters
		String[] pairs = queryString.split("&");
		for (String pair : pairs) {
			// Split each parameter into key and value
			String[] keyValue = pair.split("=",2);
			String key = keyValue[0];
			String value = keyValue.length > 1 ? keyValue[1] : "";
			// Add the parameter to the map
			params.put(key, value);
		}

		// Remove the probe identifier and the API key from the parameters
		params.remove("eeProbeID");
		params.remove("apiKey");
		// Reconstruct the query string from the modified map
		StringBuilder queryStringBuilder = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (queryStringBuilder.length() > 0) {
				queryStringBuilder.append("&");
			}
			queryStringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return queryStringBuilder.toString();
	}

	/**
	 * Pairs from the wrapped request's parameter map come first, one pair per value. After them
	 * come query-string pairs whose keys the map does not hold.
	 */
	private List<NVPair> getRequestParams(String queryString , APIServletRequestWrapper reqWrapper) throws Exception {
		Map paramMap = reqWrapper.getParameterMap();
		List<NVPair> paramsList = new ArrayList<NVPair>();
		if(paramMap != null && !paramMap.isEmpty()) {
			Iterator iter = paramMap.entrySet().iterator();

			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				String key = (String)entry.getKey();
				// The XML parameters are sent as a single pair. The value is empty when no XML
				// element can be read for the key.
				if(keysWhichUsedSecurityRequestWrapper.contains(key)){
					String value = "";
					SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(reqWrapper);
					Element element = secureRequest.getXMLParameter(key);
					if(element != null){
						value = XmlUtil.xmlToString(element);
					}
					paramsList.add(new NVPair(key,value));
					continue;
				}
				String[] values = (String[]) entry.getValue();
				// A key with a null value array is still sent, as one empty pair.
				if(values == null) {
					paramsList.add(new NVPair(key,""));
					continue;
				}
				for(String value : values) {
					paramsList.add(new NVPair(key, value));
				}
			}

		}

		List<NVPair> additionalParams = getAdditionalParamsFromQueryString(queryString, paramMap);
		if(additionalParams != null) {
			paramsList.addAll(additionalParams);
		}
		return paramsList;
	}

	/**
	 * Returns null without sending anything when the request lacks the MULTIPART_FORM_REQUEST
	 * attribute or no boundary was parsed. Otherwise each uploaded file is attached under its
	 * field name, with its file name and content type, and one POST is executed.
	 */
	public ITOMHttpResponse PostMultiPartData(HttpServletRequest req, String boundary, ITOMHttpRequest itomHttpRequest, ITOMHttpClient client) throws IOException, URISyntaxException {
		ITOMHttpResponse response= null;
		if(req.getAttribute("MULTIPART_FORM_REQUEST") != null && boundary != null) {
			SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(req);
			List<UploadedFileItem> uploadedFileItems = securityRequest.getMultipartFiles();
			for(UploadedFileItem uploadedFileItem : uploadedFileItems) {
				File uploadedFile = uploadedFileItem.getUploadedFile();
				itomHttpRequest.addMultipartFileData(uploadedFileItem.getFieldName(),uploadedFile,uploadedFileItem.getFileName(),uploadedFileItem.getRequestContentType(),boundary);
			}
			response = client.executeOpen(itomHttpRequest.Post());
		}
		return response;
	}

	/**
	 * Returns null for a null query string. It keeps only pieces that split into exactly two parts
	 * with a non-empty key and value that the parameter map lacks. For example, "x=1&y=&z=a=b"
	 * yields only x=1, if x is absent from the map. Values stay URL-encoded.
	 */
	private List<NVPair> getAdditionalParamsFromQueryString(String queryString , Map paramMap) throws Exception {
		if(queryString != null) {
			List<NVPair> queryList = new ArrayList<NVPair>();
			String[] qStringArray = queryString.split("&");
			for(int i=0;i<qStringArray.length;i++) {
				String tempKV = qStringArray[i];
				if("".equals(tempKV)) {
					continue;
				}
				String[] tempKVArray = tempKV.split("=");
				String tempKey = tempKVArray.length == 2 ? tempKVArray[0] : null;
				String tempValue = tempKVArray.length == 2 ? tempKVArray[1] : null;
				if(tempKey == null || tempKey.isEmpty() || tempValue == null || tempValue.isEmpty() || paramMap.containsKey(tempKey)) {
					continue;
				}
				queryList.add(new NVPair(tempKey,tempValue));
			}
			return queryList;
		}
		return null;
	}
}
