// Stand-in for the alarm API: clears (the clear severity) or deletes the alarms of the given entities.
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AlarmApiHandler {

    /** Parameter entity: comma-joined entities. No answer is written when multiProbe is "true". */
    public void processRequest(HttpServletRequest req, HttpServletResponse res) throws Exception {
        boolean delete = req.getRequestURI().endsWith("/deleteAlarm");
        int count = 0;
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(delete ? "DELETE FROM Alarm WHERE ENTITY = ?" : "UPDATE Alarm SET SEVERITY = ? WHERE ENTITY = ?")) {
            if (!delete) {
                ps.setInt(1, OpManagerUtil.getInstance().getClearSeverity());
            }
            for (String entity : req.getParameter("entity").split(",")) {
                ps.setString(delete ? 1 : 2, entity);
                count += ps.executeUpdate();
            }
        }
        if (!"true".equals(req.getParameter("multiProbe"))) {
            String msg = count + (delete ? " alarm(s) deleted." : " alarm(s) cleared.");
            res.setContentType("application/json");
            res.getOutputStream().write(new JSONObject().put("result", new JSONObject().put("message", msg)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
