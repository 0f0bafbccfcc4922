/*
 * Helpers for splitting a bulk alarm or device API call across the probes that own the targeted
 * items. isAllowedAPIS recognises the supported paths, and getParam reads the comma-separated ID
 * list and the module type from the request. getProbeIDWithParams groups those IDs by probe ID
 * using the alarm and device caches. setParam rewrites a copy of the request so it carries one
 * group's IDs.
 */
package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EERequestUtil {
	/**
	 * Fixed at construction. Request paths are compared against it after their first "/client/" is
	 * turned into "/".
	 */
	private List<String> apiList = new ArrayList<String>();
	public EERequestUtil() {
		apiList.add("/api/json/alarm/clearAlarm");
		apiList.add("/api/json/alarm/deleteAlarm");
		apiList.add("/api/json/device/ConfigureSuppressAlarm");
	}

	public Boolean isAllowedAPIS(HttpServletRequest request) throws Exception {
		// Only the first occurrence is replaced, so "/client/api/json/alarm/clearAlarm" matches
		// "/api/json/alarm/clearAlarm".
		String uri = request.getRequestURI().replaceFirst("/client/", "/");
		return apiList.contains(uri);
	}

	public Map<String, String> getParam(HttpServletRequest request) throws Exception {
		String paramValue = "";
		String moduleType = "";
		Map<String, String> map = new HashMap<String, String>();
		String uri = request.getRequestURI();
		if (uri.contains("alarm")) {
			paramValue = request.getParameter("alarmId");
			moduleType = "alarm";
		}
		// ConfigureSuppressAlarm also contains "alarm", so this check must come second to override
		// the alarm settings with the device name. A path matching neither check yields empty
		// strings.
		if (uri.contains("ConfigureSuppressAlarm")) {
			paramValue = request.getParameter("name");
			moduleType = "device";
		}
		map.put("moduleType", moduleType);
		map.put("paramValue", paramValue);
		return map;
	}

	/**
	 * probeId is reset per item, so an item whose probe is not resolved is grouped under -1.
	 * Alarms missing from the cache are dropped; unknown devices are kept.
	 */
	public Map<String, String> getProbeIDWithParams(String paramValue, String moduleType) throws Exception {
		String probeId = "-1";
		String value = "";
		Map<String, String> probeIdWithParams = new HashMap<String, String>();
		switch (moduleType) {
		case "alarm":
			for (String param : paramValue.split(",")) {
				probeId = "-1";
				// Each alarm ID is mapped to its entity, which is both the alarm cache key and the
				// value grouped for the probe.
				value = AlarmCacheHandler.getInstance().getEntityById(param);
				AlarmCache enCache = AlarmCacheHandler.getInstance().getAlarmCache(value);
				if (enCache != null) {
					String eventType = enCache.getEventType();
					if(!"Probe Communication Lost".equals(eventType) && !"Probe Communication Reestablished".equals(eventType)){
						probeId = Long.toString(enCache.getProbeID());
					}
					constructProbeIdParamMap(probeIdWithParams, probeId, value);
				}
			}
			break;
		case "device":
			for (String param : paramValue.split(",")) {
				probeId = "-1";
				DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(param);
				if (deviceCache != null) {
					probeId = Long.toString(deviceCache.getProbeID());
				}
				constructProbeIdParamMap(probeIdWithParams, probeId, param);
			}
			break;
		}
		return probeIdWithParams;
	}

	public Map<String, String> constructProbeIdParamMap(Map<String, String> probeIdWithParams, String probeId,
			String value) {
		if (probeIdWithParams.containsKey(probeId)) {
			// Appends with a comma. For example, adding "b" to an existing entry "a" gives "a,b".
			probeIdWithParams.put(probeId, probeIdWithParams.get(probeId) + "," + value);
		} else {
			probeIdWithParams.put(probeId, value);
		}
		return probeIdWithParams;
	}

	/**
	 * Alarm values are sent to the probe as the entity parameter in place of alarmId, and device
	 * names replace the name parameter. Any other module type is wrapped unchanged.
	 */
	public APIServletRequestWrapper setParam(HttpServletRequest request, String probeId, String allValues,
			String moduleType) throws Exception {
		APIServletRequestWrapper wrappedRequest = new APIServletRequestWrapper(request);
		switch (moduleType) {
		case "alarm":
			wrappedRequest.removeParameter("alarmId");
			wrappedRequest.setParameter("entity", allValues);
			break;
		case "device":
			wrappedRequest.removeParameter("name");
			wrappedRequest.setParameter("name", allValues);
			break;
		}
		return wrappedRequest;
	}
}
