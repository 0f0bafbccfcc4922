/*
 * Builds the startup data bundle that the central server sends to probes. The singleton's
 * constructor reads table names from download-do.conf in the conf directory, adds three file and
 * folder monitor tables in the MSP edition, and test-queries the first table, recording an error
 * message on failure. constructDO then gathers, into one persistence DataObject, the UVHValues
 * rows for those tables, the contents of each table, settings tables when settings sync is
 * allowed, selected ConfFile rows and interface template rows. The result is converted with
 * DataObjectUtil. If building fails, or the conf file was missing, it returns an XML Error element
 * that wraps the recorded message.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.EESettingsSyncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * <p> This class is responsible for Creating a DO from all the files specified in
 * the download-do.conf file. The files to be read must exist as tables in opmanager database.
 * For each of them a do is created and append to the StartUp DO. Whenever any new table is
 * added, this file must be changed such tht a do can be retrieved for it.
 */
public class StartUpDownloadHandler {

	/**
	 * Created lazily by getInstance, so download-do.conf is read only once per JVM.
	 */
	private static StartUpDownloadHandler sendDO = null;
	/**
	 * Stays null only when the conf file is absent; on a parse failure it can hold a partial list.
	 */
	private List<String> tableNames = null;
	/**
	 * Set by the constructor or by a failed constructDO and never cleared. constructDO returns
	 * built data before looking at it, so a later successful build is not blocked.
	 */
	private String error = null;

	private StartUpDownloadHandler() {
		String fileLoc = FileConstants.CONF_DIR+"download-do.conf";
		File file = new File(fileLoc);
		if(!file.exists()) {
			error = "Error : The file download-do.conf file is not present "
					+ "under conf directory. Fix this and restart the Central Server.";
			OpManagerLogger.DISTERR.log(error, 1);
			return;
		}
		tableNames = new ArrayList<String>();

		try (final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			String line;
			while((line =br.readLine())!=null) {
				// Lines are trimmed, and blank lines and lines starting with # are skipped;
				// duplicate table names are kept.
				line = line.trim();
				if(!line.trim().equals("") && !line.startsWith("#")) {
					tableNames.add(line);
				}
			}

			if(NmsUtil.isMSPEdition) {
				tableNames.add("filemonitors");
				tableNames.add("filemonitortemplates");
				tableNames.add("foldermonitors");
			}

			// Only the first table is test-queried. A file with no table lines makes get(0) throw,
			// which lands in the catch below and records the error.
			SelectQuery sq = new SelectQueryImpl(new Table(tableNames.get(0)));
			sq.addSelectColumn(new Column(tableNames.get(0), "*"));
			DataAccess.get(sq);

			OpManagerLogger.DISTERR.log("DOs to be transfered to probe : "+tableNames, 4);
		} catch (Exception e) {
			error = "Error while parsing download-do.conf file : "+e.getMessage();
			OpManagerLogger.DISTERR.fail(error, e);
			FileCorruptionHandler.getInstance().handleError(1033);
			return;
		}
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized StartUpDownloadHandler getInstance() {
		if(sendDO == null) {
			sendDO = new StartUpDownloadHandler();
		}
		return sendDO;
	}

	public DataObject constructDO() {
		try {
			if(tableNames != null) {
				com.adventnet.persistence.DataObject dObj = new WritableDataObject();
				// UVHValues rows are filtered on TABLE_NAME against the configured names and
				// appended first, before the tables themselves.
				Criteria uvhCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), tableNames.toArray(), 8);
				com.adventnet.persistence.DataObject uvhDO = DataAccess.get("UVHValues", uvhCriteria);
				dObj.append(uvhDO);
				for(String tableName : tableNames) {
					// Tables are appended in the order they appear in the file, followed by the
					// MSP additions.
					dObj.append(DataAccess.get(tableName, (Row)null));					
				}

				// Checked on every call, so enabling settings sync takes effect without recreating
				// the singleton.
				if(EESettingsSyncUtil.isSettingsSyncAllowedForCentral()) {
					OpManagerLogger.DISTOUT.log("StartUpDownloadHandler.StartUpDownloadHandler() :: Adding MailServer, SMSServer and ProxyServer tables to be send as a DO to probe(s), since Settings Sync is enabled in central.", 3);
					List<String> settingsTableToBeSynced=new ArrayList<String>();
					settingsTableToBeSynced.add("MailServer");
					settingsTableToBeSynced.add("ProxyServerConfig");
					settingsTableToBeSynced.add("SMPPSettings");
					settingsTableToBeSynced.add("SMSParams");
					settingsTableToBeSynced.add("GatewaySMSSettings");
					settingsTableToBeSynced.add("OAuthProviderDetails");
					settingsTableToBeSynced.add("MailServerVsOAuthProviderMapping");
					for(String settingsTableName : settingsTableToBeSynced) {
						com.adventnet.persistence.DataObject settingsTableListDO = DataAccess.get(settingsTableName, (Row)null);	
						dObj.append(settingsTableListDO);
					}
				}
				appendConfFileDO(dObj);
				appendInterfaceTemplateDO(dObj);
				OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.constructDO() -- dObj ---> "+dObj, 4);
				// The persistence DataObject is converted into the communication DataObject type
				// that is sent to probes.
				return DataObjectUtil.getDataObject(dObj);
			}
		} catch (Exception e) {
			error = "Error while Creating DO from the tables defined in download-do.conf file.: " + e.getMessage();
			OpManagerLogger.DISTERR.fail(error, e);
		}

		// Reached only when nothing was returned above. The message is wrapped as a Properties
		// entry named Error inside an XML document element.
		if(error != null) {
			Properties toRet=new Properties();
			toRet.setProperty("Error", error);
			Element elt = XmlParseUtil.createNodeFromProperties(toRet,"Error");
			Element  element= XmlParseUtil.createDocElement(elt);
			return DataObjectUtil.getDataObject(element);
		}
		return null;
	}

	/**
	 * Selects the ConfFile rows whose URL matches one of thirteen fixed do-file paths, combined
	 * with OR and sorted on FILEID, and appends them to obj.
	 */
	private void appendConfFileDO(com.adventnet.persistence.DataObject obj) throws DataAccessException, QueryConstructionException {

		SelectQuery query = new SelectQueryImpl(new Table("ConfFile"));
		query.addSelectColumn(new Column("ConfFile", "*"));				
		Criteria crit = new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/CustomFieldType.xml",11);
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/GraphInfoData.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/criteriaoptions.xml",11));	
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/WMIData.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/ApplicationServices.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/IntfTemplateDefinition.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/SysLogRules.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/ScriptMonitor.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/ProcessTemplates.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/TrapProcessorDetails.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/GraphInfoData_Storage.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/GraphAlternativeOIDs.xml",11));
		crit = crit.or(new Criteria(new Column("ConfFile", "URL"), "conf/OpManager/do/IPMIMonitoring.xml",11));
		
		query.setCriteria(crit);
		
		SortColumn sort = new SortColumn(new Column("ConfFile", "FILEID"), true);
		query.addSortColumn(sort);		

		com.adventnet.persistence.DataObject dataObject = DataAccess.get(query);
		obj.append(dataObject);
	}

	/**
	 * Left-joins InterfaceIDMapper to the definition template (ID to TYPEID) and to four monitor
	 * and threshold tables (ID to ID). It filters on the template TYPEID using two value pairs
	 * combined with OR and appends the result to obj.
	 */
	private void appendInterfaceTemplateDO(com.adventnet.persistence.DataObject obj) throws DataAccessException {

		SelectQuery query = new SelectQueryImpl(new Table("InterfaceIDMapper","InterfaceIDMapper"));
		query.addSelectColumn(new Column("InterfaceIDMapper", "*"));
		query.addSelectColumn(new Column("InterfaceDefinitionTemplate", "*"));
		query.addSelectColumn(new Column("IntfMonitorValues", "*"));
		query.addSelectColumn(new Column("IntfTempUtilThreshold", "*"));
		query.addSelectColumn(new Column("IntfTempErrorThreshold", "*"));
		query.addSelectColumn(new Column("IntfTempDiscThreshold", "*"));

		Join join = new Join("InterfaceIDMapper","InterfaceDefinitionTemplate",new String[]{"ID"},new String[]{"TYPEID"},Join.LEFT_JOIN);
		Join join1 = new Join("InterfaceIDMapper","IntfMonitorValues",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN);
		Join join2 = new Join("InterfaceIDMapper","IntfTempUtilThreshold",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN);
		Join join3 = new Join("InterfaceIDMapper","IntfTempErrorThreshold",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN);
		Join join4 = new Join("InterfaceIDMapper","IntfTempDiscThreshold",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN);

		query.addJoin(join);
		query.addJoin(join1);
		query.addJoin(join2);
		query.addJoin(join3);
		query.addJoin(join4);

		Criteria crit = new Criteria(new Column("InterfaceDefinitionTemplate","TYPEID"),new Long[]{1l,272l},14);
		crit = crit.or(new Criteria(new Column("InterfaceDefinitionTemplate","TYPEID"),new Long[]{277l,296l},14));

		query.setCriteria(crit);

		try {
			// The SQL text is rendered only for a level-4 trace; a rendering failure is printed
			// and the fetch still runs.
			OpManagerLogger.DISTOUT.log("StartUPDownloadHandler.appendInterfaceTemplateDO() -- query ---> "+RelationalAPI.getInstance().getSelectSQL(query), 4);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		obj.append(DataAccess.get(query));
	}
}
