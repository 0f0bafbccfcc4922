/*
 * Sends API calls through APIAuthFilter and EEAPIServlet the way web.xml joins them. Two
 * ProbeServer instances listen on local ports as probes 1 and 2, and an in-memory H2 database
 * holds three probes, alarms and devices. The assertions read the forwarded path, params, method
 * and headers from the JSON those servers answer with. Tests cover forwarding to one probe,
 * splitting bulk alarm and device calls by probe, the grouping helpers of EERequestUtil, and how
 * probe and key failures map to status codes. errorsAreMapped switches api-users.properties to
 * per-user access and switches it back at its end.
 */
package com.me.opmanager.itomee;

import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIAuthFilter;
import com.adventnet.nms.util.NmsUtil;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.stream.Stream;

import javax.servlet.*;
import javax.servlet.http.*;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import probe.ProbeServer;

public class EERequestHandlerTest {

    static Path conf;

    @BeforeClass
    public static void start() throws Exception {
        conf = Files.createTempDirectory("conf");
        // ee-settings.properties is copied from the working directory's conf folder, so the tests
        // have to run from the project root.
        Files.copy(Path.of("conf/ee-settings.properties"), conf.resolve("ee-settings.properties"));
        users(false);
        System.setProperty("server.home", conf.toString());
        System.setProperty("server.conf", conf.toString());
        System.setProperty("db.url", "jdbc:h2:mem:eerequest;DB_CLOSE_DELAY=-1");
        String rows = "";
        // Each probe gets a free port by opening and closing a ServerSocket on port 0. Probes 1
        // and 2 get a ProbeServer on that port, while probe 3 gets none. Calls to probe 3
        // therefore find nothing listening and are expected to answer 503 "is not running".
        for (int i = 1; i <= 3; i++) {
            try (ServerSocket s = new ServerSocket(0)) {
                rows += (i > 1 ? "," : "") + "(" + i + ",'p" + i + "','P" + i + "','http://127.0.0.1:" + s.getLocalPort() + "','k" + i + "')";
                // The socket is closed explicitly so the port is free before ProbeServer.main
                // binds it; the try-with-resources close would come too late.
                s.close();
                if (i < 3) {
                    ProbeServer.main(new String[] {"" + s.getLocalPort()});
                }
            }
        }
        sql("INSERT INTO ProbeDetails VALUES " + rows);
        // Alarm 31 differs from the others in its event type, and the tests expect it to be
        // grouped under -1 rather than with a probe.
        sql("INSERT INTO Alarm VALUES (11,'e11','Down',1,1),(12,'e12','Down',1,1),(21,'e21','Down',2,1),(31,'e31','Probe Communication Lost',2,1)");
        sql("INSERT INTO ManagedObject VALUES (1,'d1','',1),(2,'d2','',2)");
    }

    static void users(boolean perUser) throws IOException {
        // Key K's line carries fr, which reaches the probe as sellang. With
        // userSpecificProbeAccess true, key K2 is expected to reach probe 1 but be refused for
        // probe 2 and for -1.
        Files.writeString(conf.resolve("api-users.properties"), "userSpecificProbeAccess=" + perUser + "\nK=1,admin,fr,*,false\nK2=2,op,en,1,false\n");
    }

    static int sql(String sql) throws SQLException {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // Returns the first column of the first row for a query. It returns 0 for a statement
            // without a result set or for a query with no rows.
            return st.execute(sql) && st.getResultSet().next() ? st.getResultSet().getInt(1) : 0;
        }
    }

    @Test
    public void forwardsToTheProbe() throws Exception {
        JSONObject got = json(call("GET", "/api/json/device/listDevices?apiKey=K&eeProbeID=1&x=y", null));
        // apiKey and eeProbeID are expected to be removed from the forwarded params, leaving only
        // x.
        assertEquals("/api/json/device/listDevices {\"x\":[\"y\"]}", got.getString("path") + " " + got.get("params"));
        JSONObject h = got.getJSONObject("headers");
        // eeAuthKey is the target probe's key from ProbeDetails, not the caller's API key, and
        // sellang follows key K's language.
        assertEquals("k1 CServ en-us fr false", String.join(" ", h.getString("eeAuthKey"), h.getString("reqFrm"),
                h.getString("Accept-Language"), h.getString("sellang"), h.getString("isIntfGroupUser")));
        assertTrue(h.getString("userId").length() > 20);
        // Query and form parameters are both forwarded: the two a values come from the body and b
        // comes from the query.
        got = json(call("POST", "/client/api/json/device/x?apiKey=K&eeProbeID=2&b=1", "a=1&a=2"));
        assertEquals("POST {\"a\":[\"1\",\"2\"],\"b\":[\"1\"]} k2", got.getString("method") + " " + got.get("params") + " "
                + got.getJSONObject("headers").getString("eeAuthKey"));
    }

    @Test
    public void splitsBulkCallsByProbe() throws Exception {
        // With eeProbeID=-1, the alarms span two probes plus one grouped under -1, so the answer
        // is a single summary message rather than any probe's answer.
        String all = call("POST", "/api/json/alarm/clearAlarm?apiKey=K&eeProbeID=-1&alarmId=11,12,21,31", null)[1];
        assertEquals(NmsUtil.GetString("webclient.multiprobe.operation"), new JSONObject(all).getJSONObject("result").getString("message"));
        // Alarm 31 is expected to be cleared on central, with SEVERITY becoming 5. Alarm 11 was
        // sent to probe 1 and keeps its local row at 1.
        assertEquals(5, sql("SELECT SEVERITY FROM Alarm WHERE ALARMID = 31"));
        assertEquals(1, sql("SELECT SEVERITY FROM Alarm WHERE ALARMID = 11"));
        // a probe's error, or its login page, stays out of the one summary answer
        for (String error : new String[] {"probeStatus=400", "probeStatus=500", "probeLoginPage=true"}) {
            assertArrayEquals(new String[] {"200", all}, call("POST", "/api/json/alarm/clearAlarm?apiKey=K&eeProbeID=-1&alarmId=11,21&" + error, null));
        }
        // one probe: its answer passes through, with the probe's own entities in place of alarmId
        JSONObject one = json(call("GET", "/api/json/alarm/deleteAlarm?apiKey=K&eeProbeID=-1&alarmId=12,11", null));
        // Both alarms are on probe 1, so the call is forwarded once. The entities keep the
        // request's order, e12 before e11.
        assertEquals("{\"entity\":[\"e12,e11\"]}", one.get("params").toString());
        // An id with no alarm row gives a message naming that id instead of a forward.
        assertTrue(call("GET", "/api/json/alarm/clearAlarm?apiKey=K&eeProbeID=-1&alarmId=99", null)[1].contains("No alarm found for the ID(s) 99"));
        assertTrue(call("GET", "/api/json/device/ConfigureSuppressAlarm?apiKey=K&eeProbeID=-1&name=d1,d2", null)[1].contains("sent to the probes"));
        // A single device resolves to one probe, so the answer is that probe's echo with name d2.
        assertEquals("[\"d2\"]", json(call("GET", "/api/json/device/ConfigureSuppressAlarm?apiKey=K&eeProbeID=-1&name=d2", null)).getJSONObject("params").get("name").toString());
    }

    @Test
    public void groupsItemsByProbe() throws Exception {
        EERequestUtil util = new EERequestUtil();
        // an item whose probe is not resolved goes to -1, not to the previous item's probe
        assertEquals(Map.of("1", "e11", "-1", "e31"), util.getProbeIDWithParams("11,31", "alarm"));
        assertEquals(Map.of("1", "e11", "-1", "e31"), util.getProbeIDWithParams("31,11", "alarm"));
        // 99 has no alarm and x is not a number, so both are dropped. 12 is added after 11 in
        // probe 1's list, keeping input order within a probe.
        assertEquals(Map.of("1", "e11,e12", "2", "e21"), util.getProbeIDWithParams("11,99,x,21,12", "alarm"));
        sql("INSERT INTO Alarm VALUES (41,'e41','Down',NULL,1)"); // central's own alarm: no probe
        assertEquals(Map.of("1", "e11", "-1", "e41"), util.getProbeIDWithParams("11,41", "alarm"));
        // dx is unknown to both the device cache and the topology, so it goes to -1.
        assertEquals(Map.of("1", "d1", "-1", "dx", "2", "d2"), util.getProbeIDWithParams("d1,dx,d2", "device"));
        assertTrue(util.isAllowedAPIS(request("GET", "/client/api/json/alarm/deleteAlarm", "", null)));
        assertFalse(util.isAllowedAPIS(request("GET", "/api/json/alarm/listAlarms", "", null)));
        // When both alarmId and name are present, a device path is expected to pick name.
        assertEquals(Map.of("moduleType", "device", "paramValue", "d"), util.getParam(request("GET", "/api/json/device/ConfigureSuppressAlarm", "alarmId=1&name=d", null)));
    }

    @Test
    public void errorsAreMapped() throws Exception {
        // Each row holds the API key, the extra query, the expected status and the text the body
        // must contain.
        String[][] cases = {{"K", "eeProbeID=3", "503", "is not running"}, {"K", "eeProbeID=1&probeStatus=400", "503", "bad request"},
            {"K", "eeProbeID=1&probeStatus=500", "502", "failed"}, {"K", "eeProbeID=1&probeLoginPage=true", "401", "not authorized"},
            {"bad", "eeProbeID=1", "401", "Invalid API key"}, {"K2", "eeProbeID=2", "401", "not authorized"},
            {"K2", "eeProbeID=-1", "401", "not authorized"}, {"K2", "eeProbeID=1", "200", "\"path\""}};
        // Per-user probe access is on only inside this test. The users(false) call at the end
        // restores it, and a failing assertion would skip that call.
        users(true);
        // twice: a second round hangs if the first left its probe connections (5 a probe) open
        for (String[] c : Stream.concat(Arrays.stream(cases), Arrays.stream(cases)).toArray(String[][]::new)) {
            String[] got = call("GET", "/api/json/x?apiKey=" + c[0] + "&" + c[1], null);
            assertTrue(Arrays.toString(c) + Arrays.toString(got), c[2].equals(got[0]) && got[1].contains(c[3]));
        }
        users(false);
    }

    static JSONObject json(String[] answer) {
        // The body serves as the failure message, so a non-200 status shows what the servlet
        // answered.
        assertEquals(answer[1], "200", answer[0]);
        return new JSONObject(answer[1]);
    }

    /** Through the sign-in filter and the API servlet, as web.xml joins them: {status, body}. */
    static String[] call(String method, String url, String form) throws Exception {
        String[] answer = {"200", ""};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ServletOutputStream sout = new ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(EERequestHandlerTest.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, (p, m, a) -> {
                    if (m.getName().equals("setStatus")) {
                        answer[0] = a[0].toString();
                    }
                    return m.getName().equals("getOutputStream") ? sout : null;
                });
        // parts[1] is read without a check, so every url passed in must contain a '?'.
        String[] parts = url.split("\\?", 2);
        // The filter chain goes straight into a new EEAPIServlet, so any refusal and any
        // attributes set by the filter come before the servlet runs.
        new APIAuthFilter().doFilter(request(method, parts[0], parts[1], form), res, (rq, rs) -> new EEAPIServlet().service(rq, rs));
        answer[1] = out.toString("UTF-8");
        return answer;
    }

    static HttpServletRequest request(String method, String uri, String query, String form) {
        Map<String, String[]> params = new LinkedHashMap<>();
        // Query and form pairs are merged, and a pair without '=' is skipped. A repeated name
        // keeps its first value plus the newest one, so a=1&a=2&a=3 gives [1, 3].
        for (String pair : (query + (form == null ? "" : "&" + form)).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.merge(kv[0], new String[] {kv[1]}, (x, y) -> new String[] {x[0], y[0]});
            }
        }
        Map<String, Object> attrs = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(EERequestHandlerTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getMethod": return method;
                case "getRequestURI": return uri;
                case "getQueryString": return query;
                case "getContentType": return form == null ? null : "application/x-www-form-urlencoded";
                case "getParameterMap": return params;
                case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                // The session proxy answers "s1" to every call.
                case "getSession": return Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] {HttpSession.class}, (q, n, b) -> "s1");
                // Attributes set by the filter are kept in attrs, so the servlet can read them
                // back through getAttribute.
                case "setAttribute": return attrs.put((String) a[0], a[1]);
                case "getAttribute": return attrs.get(a[0]);
                default: return null;
            }
        });
    }
}
