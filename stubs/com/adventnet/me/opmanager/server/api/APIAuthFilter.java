// Stand-in for the API sign-in filter: the apiKey parameter names the user (conf/api-users.properties).
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class APIAuthFilter implements Filter {

    @Override
    public void init(FilterConfig config) {
    }

    /** Refuses an unknown key; else signs the user in for this request and marks multipart requests. */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        String apiKey = req.getParameter("apiKey");
        UserCacheUtil.User user = UserCacheUtil.getInstance().getUserByKey(apiKey);
        if (user == null) {
            APIError.send((HttpServletResponse) res, 401, "Invalid API key.");
            return;
        }
        ITOMCacheUtil.getInstance().put("apicache", apiKey, new OpManagerAPICache(user.id()));
        if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
            req.setAttribute("MULTIPART_FORM_REQUEST", Boolean.TRUE);
        }
        UserCacheUtil.CURRENT.set(user);
        try {
            chain.doFilter(req, res);
        } finally {
            UserCacheUtil.CURRENT.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
