// Stand-in for the platform's relational layer, on H2 through JDBC. The database URL is the
// setting "db.url", else an H2 file under <home>/db; the schema runs when the first connection opens.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.nms.util.PureUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

    private static RelationalAPI instance = null;
    private final String url = System.getProperty("db.url", "jdbc:h2:" + PureUtils.rootDir + "/db/server;AUTO_SERVER=TRUE");

    public static synchronized RelationalAPI getInstance() throws SQLException {
        if (instance == null) {
            RelationalAPI api = new RelationalAPI();
            try (Connection con = DriverManager.getConnection(api.url); Statement st = con.createStatement();
                    InputStream in = RelationalAPI.class.getResourceAsStream("/schema.sql")) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.replaceAll("--[^\n]*", "").isBlank()) {
                        st.execute(sql);
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
            instance = api;
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /** The query's SQL, a "?" for each value. */
    public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        return query.toSQL(new ArrayList<>());
    }

    /** Runs the query on con with its values as parameters; closing the DataSet closes its statement. */
    public DataSet executeQuery(SelectQuery query, Connection con) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = con.prepareStatement(query.toSQL(params));
        try {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return new DataSet(ps, ps.executeQuery());
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }
}
