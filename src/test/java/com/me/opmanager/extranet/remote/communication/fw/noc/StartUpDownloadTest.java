/*
 * Checks StartUpDownloadServlet and StartUpDownloadHandler against an in-memory H2 database. It
 * covers which rows end up in the XML sent to a probe, and how download-do.conf and
 * ee-settings.properties in the conf folder change that. It also covers how DataAccess treats
 * criteria comparators, and/or combinations, sorting and joins. All tests share one database and
 * insert their own rows. reset points FileConstants.CONF_DIR at a folder and clears sendDO before
 * getInstance is called.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.TestFiles;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartUpDownloadTest {

	static {
		// These are set in the static initializer so they are in place before the first test
		// reaches the database or conf code. DB_CLOSE_DELAY=-1 keeps the in-memory database alive
		// between connections, so rows inserted on one connection are seen by later queries.
		System.setProperty("server.conf", "conf");
		System.setProperty("db.url", "jdbc:h2:mem:startup;DB_CLOSE_DELAY=-1");
	}

	@Test
	public void servletAnswersProbeWithStartupXml() throws Exception {
		sql("INSERT INTO ProbeDetails VALUES (1, 'north', 'North', 'http://localhost:1', 'k1')",
				"INSERT INTO ThresholdObjects (NAME, KIND) VALUES ('cpu', 'gauge')",
				"INSERT INTO CredentialManager VALUES (7, 'snmp')",
				"INSERT INTO UVHValues (ID, TABLE_NAME) VALUES (1, 'ThresholdObjects'), (2, 'Alarm')",
				"INSERT INTO ConfFile VALUES (9, 'conf/OpManager/do/SysLogRules.xml'), (3, 'conf/OpManager/do/CustomFieldType.xml'), (4, 'conf/other.xml')",
				"INSERT INTO InterfaceIDMapper VALUES (5), (280), (300)",
				"INSERT INTO InterfaceDefinitionTemplate VALUES (5), (280), (300)",
				"INSERT INTO IntfMonitorValues VALUES (5)");
		// A wrong authKey is expected to be answered with status 401 and no XML.
		reset("conf/");
		assertEquals("401", call("north", "wrong"));
		String xml = call("north", "k1");
		// The expected fragments fix both content and order. UVHValues row 1 comes before
		// ThresholdObjects, then CredentialManager and the ConfFile rows follow. Interface ids 5
		// and 280 and IntfMonitorValues come last, before the closing DataObject tag.
		assertTrue(xml, xml.contains("<UVHValues ID=\"1\" TABLE_NAME=\"ThresholdObjects\"/><ThresholdObjects KIND=\"gauge\" NAME=\"cpu\"/>"
				+ "<CredentialManager CREDENTIALID=\"7\" CREDENTIALNAME=\"snmp\"/><ConfFile FILEID=\"3\""));
		assertTrue(xml, xml.contains("FILEID=\"9\" URL=\"conf/OpManager/do/SysLogRules.xml\"/><InterfaceIDMapper ID=\"5\"/>"
				+ "<InterfaceIDMapper ID=\"280\"/><InterfaceDefinitionTemplate TYPEID=\"5\"/><InterfaceDefinitionTemplate TYPEID=\"280\"/>"
				+ "<IntfMonitorValues ID=\"5\"/></DataObject>"));
		// Three things must be left out: the UVHValues row naming Alarm, the ConfFile row for
		// conf/other.xml, and interface id 300.
		assertFalse(xml, xml.contains("Alarm") || xml.contains("other.xml") || xml.contains("300"));
	}

	@Test
	public void comparatorsAndOrAndSort() throws Exception {
		sql("INSERT INTO Alarm (ALARMID, ENTITY) VALUES (1, 'a/X'), (2, 'a/x'), (3, 'b')");
		// The rows differ only in letter case, so the expected id lists show how each comparator
		// code treats case. With the trailing false, "A/x" matches both a/X and a/x.
		assertEquals("[1]", ids(new Criteria(new Column("Alarm", "ENTITY"), "a/X", 0)));
		assertEquals("[1, 2]", ids(new Criteria(new Column("Alarm", "ENTITY"), "A/x", 0, false)));
		assertEquals("[]", ids(new Criteria(new Column("Alarm", "ENTITY"), "A/x", 11)));
		// A value that contains quotes and OR must match no row, so it has to stay a plain value
		// and must not change the query.
		assertEquals("[]", ids(new Criteria(new Column("Alarm", "ENTITY"), "b' OR '1'='1", 11)));
		assertEquals("[1, 3]", ids(new Criteria(new Column("Alarm", "ALARMID"), new Long[]{1L, 3L}, 8)));
		// The expected lists show that an empty array matches no row under code 8 and every row
		// under code 9.
		assertEquals("[]", ids(new Criteria(new Column("Alarm", "ALARMID"), new Object[0], 8)));
		assertEquals("[2]", ids(new Criteria(new Column("Alarm", "ALARMID"), new Long[]{1L, 3L}, 9)));
		assertEquals("[1, 2, 3]", ids(new Criteria(new Column("Alarm", "ALARMID"), new Object[0], 9)));
		assertEquals("[2, 3]", ids(new Criteria(new Column("Alarm", "ALARMID"), new Long[]{2L, 9L}, 14)));
		// b is reused across three assertions. After b.or(...), b.and with ALARMID 1 must still
		// give [], so or and and are expected to leave b itself unchanged.
		Criteria b = new Criteria(new Column("Alarm", "ENTITY"), "b", 11);
		assertEquals("[1, 3]", ids(b.or(new Criteria(new Column("Alarm", "ALARMID"), 1L, 0))));
		assertEquals("[]", ids(b.and(new Criteria(new Column("Alarm", "ALARMID"), 1L, 0))));
		assertEquals("[3]", ids(b.and(new Criteria(new Column("Alarm", "ALARMID"), 3L, 0))));
	}

	@Test
	public void innerAndLeftJoins() throws Exception {
		sql("INSERT INTO VwENTITYMOMAPPING VALUES (10, 100), (11, 101)", "INSERT INTO ManagedObject (MOID, NAME) VALUES (100, 'vm1')");
		// The two join types differ only on mapping row 11, whose MOID 101 has no ManagedObject.
		// Type 1 keeps that row, giving two rows with no ManagedObject for the second; type 2
		// drops it.
		for (int type : new int[]{1, 2}) {
			SelectQuery q = new SelectQueryImpl(new Table("VwENTITYMOMAPPING"));
			q.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
			q.addSelectColumn(new Column("ManagedObject", "NAME"));
			q.addSelectColumn(new Column("ManagedObject", "MOID"));
			q.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, type));
			DataObject dObj = DataAccess.get(q);
			List<Row> rows = new ArrayList<>();
			// The rows are fetched as vwentitymomapping and the column is read as name, so table
			// and column lookups are expected to ignore case.
			dObj.getRows("vwentitymomapping").forEachRemaining(rows::add);
			assertEquals(type == 1 ? 2 : 1, rows.size());
			assertEquals("vm1", dObj.getRow("ManagedObject", rows.get(0)).get("name"));
			// getRow also works from the ManagedObject row back to its mapping row, whose
			// ENTITY_ID is 10.
			assertEquals(Long.valueOf(10), dObj.getRow("VwENTITYMOMAPPING", dObj.getRows("ManagedObject").next()).getLong("ENTITY_ID"));
			if (type == 1) {
				assertNull(dObj.getRow("ManagedObject", rows.get(1)));
			}
		}
	}

	@Test
	public void confFileParsing() throws Exception {
		Path conf = Files.createTempDirectory("conf");
		sql("INSERT INTO MailServer VALUES (41)", "INSERT INTO filemonitors VALUES (42)");
		// The file mixes a comment, a blank line and a name padded with spaces, and the build is
		// expected to accept all of them.
		Files.writeString(conf.resolve("download-do.conf"), "# tables\n\n  CredentialManager  \n");
		Files.writeString(conf.resolve("ee-settings.properties"), "SETTINGS_SYNC=true\n");
		// SETTINGS_SYNC and isMSPEdition are switched together. The two builds show MailServer and
		// filemonitors rows present with both on and absent with both off.
		NmsUtil.isMSPEdition = true;
		String xml = reset(conf + "/").constructDO().toString();
		assertTrue(xml, xml.contains("<MailServer ID=\"41\"/>") && xml.contains("<filemonitors ID=\"42\"/>"));
		Files.writeString(conf.resolve("ee-settings.properties"), "SETTINGS_SYNC=false\n");
		NmsUtil.isMSPEdition = false;
		xml = reset(conf + "/").constructDO().toString();
		assertFalse(xml, xml.contains("MailServer") || xml.contains("filemonitors"));
		Files.writeString(conf.resolve("download-do.conf"), "CredentialManager\nNoSuchTable\n");
		// An unknown table name or a missing conf file does not throw; the DO text carries an
		// Error element instead.
		assertTrue(reset(conf + "/").constructDO().toString().contains("<Error Error=\"Error while Creating DO"));
		Files.delete(conf.resolve("download-do.conf"));
		assertTrue(reset(conf + "/").constructDO().toString().contains("<Error Error=\"Error : The file download-do.conf"));
	}

	private static StartUpDownloadHandler reset(String confDir) throws Exception {
		FileConstants.CONF_DIR = confDir;
		// sendDO is private and static, so reflection sets it to null. That way each build starts
		// without a value left by another test's conf folder.
		Field field = StartUpDownloadHandler.class.getDeclaredField("sendDO");
		field.setAccessible(true);
		field.set(null, null);
		return StartUpDownloadHandler.getInstance();
	}

	private static String ids(Criteria criteria) throws Exception {
		SelectQuery q = new SelectQueryImpl(new Table("Alarm"));
		q.addSelectColumn(new Column("Alarm", "ALARMID"));
		q.setCriteria(criteria);
		// The expected lists are ascending, so sorting with false yields rows in descending order
		// and add(0, ...) reverses them. For example, rows 3, 2, 1 give [1, 2, 3].
		q.addSortColumn(new SortColumn(new Column("Alarm", "ALARMID"), false));
		List<Long> ids = new ArrayList<>();
		DataAccess.get(q).getRows("Alarm").forEachRemaining(r -> ids.add(0, r.getLong("ALARMID")));
		return ids.toString();
	}

	private static void sql(String... statements) throws Exception {
		// All statements run on one connection, which is closed at the end.
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (String s : statements) {
				con.createStatement().execute(s);
			}
		}
	}

	/** The status (an error) or the text of the servlet's answer to the given headers. */
	private static String call(String regionID, String authKey) throws Exception {
		String[] answer = TestFiles.post(new StartUpDownloadServlet(), new byte[0], "regionID", regionID, "authKey", authKey);
		// Only a 200 answer returns its body. Any other status comes back as the status text, so
		// "401" can be compared directly.
		return "200".equals(answer[0]) ? answer[2] : answer[0];
	}
}
