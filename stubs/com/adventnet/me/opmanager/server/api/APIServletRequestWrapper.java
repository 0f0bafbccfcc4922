// Stand-in for the API layer's request wrapper: parameters that can be set and removed over the request.
package com.adventnet.me.opmanager.server.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class APIServletRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> params;

    public APIServletRequestWrapper(HttpServletRequest request) {
        super(request);
        params = new LinkedHashMap<>(request.getParameterMap());
    }

    public void setParameter(String name, String value) {
        params.put(name, new String[] {value});
    }

    public void removeParameter(String name) {
        params.remove(name);
    }

    @Override
    public String getParameter(String name) {
        String[] values = params.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return params.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(params);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    /** The wrapped query without the pairs of removed parameters. */
    @Override
    public String getQueryString() {
        String query = super.getQueryString();
        return query == null ? null : Arrays.stream(query.split("&"))
                .filter(pair -> params.containsKey(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8)))
                .collect(Collectors.joining("&"));
    }
}
