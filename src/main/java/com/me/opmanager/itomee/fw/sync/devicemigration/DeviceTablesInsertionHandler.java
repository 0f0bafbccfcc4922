/*
 * Reacts to the outcome of a code block that inserts migrated device rows. On success or failure
 * it updates one shared payload map and sends it on through ITOMEEDataTransfer, using central or
 * probe handling as NmsUtil.isCentral selects. After a successful insert that is not dynamic, it
 * reloads in-memory device, threshold, failed-poll, VMware, VxRail and other caches from the
 * inserted rows or the database. Every callback does its work on a new thread, so all of these
 * threads read and change the same map. invokeFinally skips the refresh only if invokeOnFailure
 * has already cleared insertSuccess.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPollData;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.poll.RunPoll;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.nutanix.NutanixUtil;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.manageengine.opmanager.virtual.vmware.util.VMwareConstants;
import com.manageengine.opmanager.vxrail.VxRailConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.zoho.mickey.api.CodeBlock;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DeviceTablesInsertionHandler implements CodeBlock.Handler {

    /**
     * Migration payload shared by every method and serialized whole by sendData. DataObjectValue
     * holds the inserted DataObject and the SchemaObject lists; DeviceValues and ConverterValues
     * hold the batch name lists, pass-through maps and converters; fromProbe, toProbe and username
     * are plain entries.
     */
    private final HashMap map;
    /**
     * Starts true and is cleared only by invokeOnFailure; invokeFinally reads it to decide whether
     * to refresh caches.
     */
    private boolean insertSuccess = true;
    /**
     * Set in the constructor when the DataObjectValue map has a DynamicObject entry; such inserts
     * never trigger the cache refresh in invokeFinally.
     */
    private boolean isDynamicInsert = false;

    /**
     * Requires a DataObjectValue entry holding a HashMap, because it is read without a null check.
     * Only the presence of DynamicObject is tested, not its value.
     */
    public DeviceTablesInsertionHandler(HashMap map) {
        this.map = map;
        HashMap obj = ((HashMap) map.get("DataObjectValue"));
        if(obj.get("DynamicObject") != null) {
            isDynamicInsert = true;
        }
    }

    @Override
    public void invokeBefore(CodeBlock cb) {

    }

    /**
     * Returns at once; the result handling runs on its own thread and sends notification 6 or 1
     * (central) or 105 (probe).
     */
    @Override
    public void invokeOnSuccess(CodeBlock cb) {
        new Thread(() -> {
            if (NmsUtil.isCentral) {
                doCentralSuccessProcessing();
            } else {
                doProbeSuccessProcessing();
            }
        }).start();
    }

    /**
     * The flag is cleared on the calling thread before the worker starts, so invokeFinally sees it
     * even though the failure handling itself runs later.
     */
    @Override
    public void invokeOnFailure(CodeBlock cb, Throwable t) {
        insertSuccess = false;
        new Thread(() -> {
            if (NmsUtil.isCentral) {
                doCentralFailProcesing();
            } else {
                doProbeFailProcessing();
            }
        }).start();
    }

    @Override
    public void invokeFinally(CodeBlock cb) {
        if(insertSuccess && !isDynamicInsert) {
            try {
                // The refresh runs on a separate thread after a 10-second pause. An interrupt only
                // ends the pause early, and the refresh still runs. The surrounding catch sees
                // only errors from starting the thread, not errors thrown inside it; most refresh
                // methods catch and log their own.
                new Thread(() -> {
                    //wait before refreshing the caches
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ignored) {
                    }
                    // Runs on both central and probe servers; the refreshes below run only on a
                    // probe.
                    refreshDeviceCache();
                    if (NmsUtil.isProbe) {
                        refreshThresholdObjectCache();
                        TrapUtil.getInstance().loadTrapDevicesCache();
                        refreshVXRailCache();
                        refreshVMchildCredentialsCache();
                        refreshHostVsanMap();
                        refreshVMVsanMap();
                        NutanixUtil.populateCache();
                        RESTAPIUtil.getInstance().initializeRestAPIMOIDCache();
                    }
                }).start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Looks up VxRail property rows whose ManagedObject NAME matches the current contents of
     * VxRailConstants.vxrailDeviceMOList (comparison code 9). It then appends each matched NAME to
     * that same list, so the list feeds both the criteria and the result.
     */
    private void refreshVXRailCache(){
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VXRAILPROPS"));
            selQ.addSelectColumn(new Column("VXRAILPROPS", "VXRAIL_ID"));
            selQ.addSelectColumn(new Column("VXRAILPROPS", "MOID"));
            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "MOID"));

            selQ.addJoin(new Join("VXRAILPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            // The array is taken from the list before the query runs, so names appended below do
            // not change this query.
            Criteria crt = new Criteria(new Column("ManagedObject", "NAME"), VxRailConstants.vxrailDeviceMOList.toArray(), 9);

            selQ.setCriteria(crt);

            DataObject vxRailDO = DataAccess.get(selQ);
            if (vxRailDO != null && !vxRailDO.isEmpty()) {
                Iterator<Row> vxItr = vxRailDO.getRows("VXRAILPROPS");
                while(vxItr.hasNext()){
                    Row vxRow = vxItr.next();
                    // getRow with a row from another table follows the INNER JOIN, so each
                    // VXRAILPROPS row has a matching ManagedObject row here.
                    Row moRow = vxRailDO.getRow("ManagedObject", vxRow);
                    String vxrailMOName = (String) moRow.get("NAME");
                    VxRailConstants.vxrailDeviceMOList.add(vxrailMOName);
                }
            }
        }catch(Exception ex) {
        	DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshVXRailCache", ex, "REFRESH_CACHE",6,(String) map.get("username"));
        }
    }

    /**
     * Finds VSAN datastores used by virtual machines whose names are already keys in
     * VMwareConstants.vmVSAN, and stores each VM name with its DATASTORE_UUID in that map. The
     * join path is datastore, then VM-datastore map, then entity-to-MO mapping (VM_ID to
     * ENTITY_ID), then ManagedObject.
     */
    private void refreshVMVsanMap() {
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
            selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
            selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*"));
            selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            
            Criteria typeCrit = new Criteria(new Column("VwDATASTOREPROPS", "FILESYSTEM_TYPE"), "VSAN", 0, Boolean.FALSE.booleanValue());
            // This criteria is replaced below by typeCrit AND the name filter; only the combined
            // one reaches the query.
            selQ.setCriteria(typeCrit);
            
            selQ.addJoin(new Join("VwDATASTOREPROPS", "VwVMDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("VwVMDatastoreMap", "VwENTITYMOMAPPING", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            
            Criteria crt = new Criteria(new Column("ManagedObject", "NAME"), VMwareConstants.vmVSAN.keySet().toArray(), 9);
            selQ.setCriteria(typeCrit.and(crt));
            
            DataObject outputDO = DataAccess.get(selQ);
            if (!outputDO.isEmpty()) {
                // Each ManagedObject row is walked back through the same join chain to reach its
                // datastore row. A name that is already present in the map has its value
                // overwritten with the UUID found here.
                Iterator<Row> outputIter = outputDO.getRows("ManagedObject");
                while (outputIter.hasNext()) {
                    Row moProps = outputIter.next();
                    Row entity = outputDO.getRow("VwENTITYMOMAPPING", moProps);
                    Row datastoremap = outputDO.getRow("VwVMDatastoreMap", entity);
                    Row datastoreprops = outputDO.getRow("VwDATASTOREPROPS", datastoremap);
                    
                    String moName = (String)moProps.get("NAME");
                    String datastoreUUID = (String)datastoreprops.get("DATASTORE_UUID");

                    VMwareConstants.vmVSAN.put(moName, datastoreUUID);
                }
            }

		} catch (Exception ex) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshVMVsanMap", ex, "REFRESH_CACHE",6,(String) map.get("username"));
		}
    }

    /**
     * Same as refreshVMVsanMap, but for ESX hosts: it joins through VwHostDatastoreMap on VHOST_ID
     * and writes host-name-to-UUID pairs into VMwareConstants.hostVSAN, restricted to names
     * already keyed there.
     */
    private void refreshHostVsanMap() {
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
            selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*"));
            selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*"));
            selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));

            Criteria typeCrit = new Criteria(new Column("VwDATASTOREPROPS", "FILESYSTEM_TYPE"), "VSAN", 0, Boolean.FALSE.booleanValue());
            selQ.setCriteria(typeCrit);
            
            selQ.addJoin(new Join("VwDATASTOREPROPS", "VwHostDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("VwHostDatastoreMap", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
            
            Criteria crt = new Criteria(new Column("ManagedObject", "NAME"), VMwareConstants.hostVSAN.keySet().toArray(), 9);
            selQ.setCriteria(typeCrit.and(crt));
           
            DataObject outputDO = DataAccess.get(selQ);
            if (!outputDO.isEmpty()) {
                Iterator<Row> outputIter = outputDO.getRows("ManagedObject");
                while (outputIter.hasNext()) {
                    Row moProps = outputIter.next();
                    Row entity = outputDO.getRow("VwENTITYMOMAPPING", moProps);
                    Row datastoremap = outputDO.getRow("VwHostDatastoreMap", entity);
                    Row datastoreprops = outputDO.getRow("VwDATASTOREPROPS", datastoremap);
                    
                    String moName = (String)moProps.get("NAME");
                    String datastoreUUID = (String)datastoreprops.get("DATASTORE_UUID");

                    VMwareConstants.hostVSAN.put(moName, datastoreUUID);
                }
            }

		} catch (Exception ex) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshHostVsanMap", ex, "REFRESH_CACHE",6,(String) map.get("username"));
		}
    }
    
    /**
     * Reads vCenter-to-credential links for the vCenter IDs already keyed in
     * VMwareConstants.childCredentialsMap and appends each CREDENTIALNAME to that vCenter's list.
     * It uses a raw connection and DataSet instead of DataAccess, so the finally block must close
     * both.
     */
    public void refreshVMchildCredentialsCache() {
		DataSet dataset = null;
		Connection con = null;
		try {
			SelectQuery selQ = new SelectQueryImpl(new Table("VwVCenterToChildCredentialMap"));
			selQ.addSelectColumn(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"));
			selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALNAME"));
			selQ.addJoin(new Join("VwVCenterToChildCredentialMap", "CredentialManager", new String[] { "CREDENTIAL_ID" },
					new String[] { "CREDENTIALID" }, Join.INNER_JOIN));

			Criteria crt = new Criteria(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"),
					VMwareConstants.childCredentialsMap.keySet().toArray(), 9);
			selQ.setCriteria(crt);

			con = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
			if (dataset != null) {
				while (dataset.next()) {
					Long vcenter_ID = (Long) dataset.getValue("VCENTER_ID");
					String credName = (String) dataset.getValue("CREDENTIALNAME");
					// Names are added to whatever list the vCenter already has, and nothing here
					// removes earlier entries. The put after add stores the same list object
					// again.
					if (VMwareConstants.childCredentialsMap.containsKey(vcenter_ID)) {
						List<String> existingList = VMwareConstants.childCredentialsMap.get(vcenter_ID);
						existingList.add(credName);
						
						VMwareConstants.childCredentialsMap.put(vcenter_ID, existingList);
					} else {
						List<String> newList = new ArrayList<>();
						newList.add(credName);
						
						VMwareConstants.childCredentialsMap.put(vcenter_ID, newList);
					}
				}
			}
		} catch (Exception ex) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshVMchildCredentialsCache", ex,
					"REFRESH_CACHE", 6, (String) map.get("username"));
		} finally {
			// The DataSet is closed before the connection it reads from. Errors while closing are
			// swallowed so they do not hide the logged query error.
			try {
				if (dataset != null) {
					dataset.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception ex) {
			}
		}
	}

    /**
     * Rebuilds in-memory thresholds from the inserted ThresholdObjects rows. It then wakes the
     * poll scheduler at the earliest TIMEVAL among the migrated PolledData entries, and finally
     * loads failed-poll and failed-credential state from the same inserted DataObject.
     */
    private void refreshThresholdObjectCache() {
        try {
            HashMap<String,Object> outputValues = ((HashMap) map.get("DataObjectValue"));
            WritableDataObject finalDobj = (WritableDataObject)outputValues.get("DataObject");
            Iterator<Row> itr = finalDobj.getRows("ThresholdObjects");
            while(itr.hasNext()){
                Row row = itr.next();
                Properties threshProp  = getThresholdPropertyFromRow(row);
                ThresholdObject thresh = new ThresholdObject(threshProp.getProperty("name"));
                thresh.setProperties(threshProp);
                ThresholdSupport.getInstance().addThresholdObjectInMemory(thresh);
            }
            
            HashMap finalSchemaObj = (HashMap)outputValues.get("SchemaObject");
            Iterator pdListitr= ((ArrayList) finalSchemaObj.get("PolledData")).iterator();
            // Starting from the current time means the earliest TIMEVAL is never later than now.
            // For example, TIMEVALs 5000 and 3000 with now at 9000 give 3000, and an empty list
            // gives now.
            Long minTimeVal = System.currentTimeMillis();
            while(pdListitr.hasNext()) {
                HashMap row = (HashMap) pdListitr.next();
                // A missing TIMEVAL becomes the string null and fails to parse; the catch then
                // skips the scheduler notice and both failed-data loads.
                Long timeVal = Long.parseLong(row.get("TIMEVAL")+"");
                if(timeVal < minTimeVal){
                    minTimeVal = timeVal;
                }
            }
            RunPoll.notifySchedulerAboutNewPoll(minTimeVal);
            // These two loads run only after every threshold is added and the scheduler is
            // notified, and only if nothing above threw.
            loadExistingFPDsFromDB();
            loadFailedCredentialDetailsFromDB();
            
        } catch (Exception ex) {
                        DeviceMigrationLogs.getInstance().addErrorLog("Error in refresh pd cache", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        }
    }
    
    /**
     * Maps ThresholdObjects columns to the property names that ThresholdObject.setProperties
     * reads. Appending an empty string turns a null column into the text null, so kind is never
     * null here.
     */
    private Properties getThresholdPropertyFromRow(Row row){
        Properties threshProp = new Properties();
        threshProp.setProperty("name",row.get("NAME")+"");
        threshProp.setProperty("kind",row.get("KIND")+"");
        threshProp.setProperty("severity",row.get("SEVERITY")+"");
        threshProp.setProperty("triggerSeverity",row.get("TRIGGERSEVERITY")+"");
        threshProp.setProperty("resetSeverity",row.get("RESETSEVERITY")+"");
        threshProp.setProperty("thresholdType",row.get("THRESHOLDTYPE")+"");
        threshProp.setProperty("category",row.get("CATEGORY")+"");
        threshProp.setProperty("thresholdValue",row.get("THRESHOLDVALUE")+"");
        threshProp.setProperty("rearmValue",row.get("REARMVALUE")+"");
        threshProp.setProperty("message",row.get("MMESSAGE")+"");
        threshProp.setProperty("clrMessage",row.get("CLEARMESSAGE")+"");
        threshProp.setProperty("sendClear",row.get("SENDCLEAR")+"");
        threshProp.setProperty("allowed",row.get("ALLOWED")+"");
        threshProp.setProperty("disAllowed",row.get("DISALLOWED")+"");

        threshProp.setProperty("oid", row.get("OID")+"");
        threshProp.setProperty("oidType", row.get("OIDTYPE")+"");
        threshProp.setProperty("isAdaptiveThresholdsEnabled", row.get("IS_AT_ENABLED")+"");
        threshProp.setProperty("deviationType", row.get("DEVIATION_TYPE")+"");


        String checkNumericVal = "";
        String kindValue = threshProp.getProperty("kind");
        // A textual kind such as string-equals gives checkNumeric false and a rearmTextualType of
        // the text after the first hyphen, here equals.
        if(kindValue!=null && kindValue.startsWith("string-")){
            threshProp.setProperty("checkNumeric","false");
            int startIndex = kindValue.indexOf("-");
            threshProp.setProperty("rearmTextualType",kindValue.substring(startIndex+1,kindValue.length()));
            checkNumericVal =  "false";
        }           
        else {                
            threshProp.setProperty("checkNumeric","true");
            checkNumericVal =  "true";
        }

        // Textual and multiple-kind thresholds also get their rearm and trigger text from the
        // disallowed and allowed values.
        if ((checkNumericVal != null && checkNumericVal.equals("false")) || (kindValue!=null && kindValue.startsWith("multiple"))) {
            threshProp.setProperty("rearmTextValue",threshProp.getProperty("disAllowed"));
            threshProp.setProperty("thresholdTextValue",threshProp.getProperty("allowed"));
        }            
        return threshProp;
    }
    
    /**
     * Sorts each inserted FailedPolldata row into the FailedPDCacheHandler caches by its Status.
     * Status 1 marks alert-raised, 2 suspended, 6 or 7 disabled, 8 skipped, and any other value
     * changes no status cache. Every row's poll ID is then removed from the general failed-PD
     * cache.
     */
    public void loadExistingFPDsFromDB() {
		try {
			Long pollID = 0L;
			Long nextPollTime = 0L;
			Long firstFailureTime = 0L;
			int status = 0;
			int severity = -1;
			int monitorType = -1;
			Long currentTime = System.currentTimeMillis();
			HashMap<String, Object> outputValues = ((HashMap) map.get("DataObjectValue"));
			WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
			Iterator<Row> itr = finalDobj.getRows("FailedPolldata");
			while (itr.hasNext()) {
				Row row = itr.next();
				pollID = row.getLong("PollID");
				status = row.getInt("Status");
				severity = row.getInt("Severity");
				monitorType = row.getInt("MonitorType");
				switch (status) {
				case 1:
					FailedPDCacheHandler.getAlertRaisedPds().add(pollID);
					break;
				case 2:
					// A suspended poll whose next time has passed is moved forward by the delayed
					// interval but never beyond now. With now 100000 and a stored 40000, a 30000
					// interval gives 70000, while a 90000 interval would give 130000, which is
					// capped to 100000. Future times are kept as stored.
					nextPollTime = row.getLong("NextPollTime");
					if (nextPollTime < currentTime) {
						nextPollTime = nextPollTime + FailedPDConstants.delayedPollIntervalInMS;
						nextPollTime = (nextPollTime < currentTime) ? nextPollTime : currentTime;
					}
					FailedPDCacheHandler.getSuspendedPds().put(pollID, nextPollTime);
					// The first failure time is kept only when suspension is extended rather than
					// disabled, and only for status 2 rows.
					if (FailedPDConstants.extendSuspensionInsteadOfDisable) {
						firstFailureTime = row.getLong("StartTime");
                                                FailedPDCacheHandler.getFirstFailureTimeOfPDs().put(pollID, firstFailureTime);
					}
					break;
				case 6:
				case 7:
					FailedPDCacheHandler.addToDisabledPDsCache(pollID);
					break;
				case 8:
					FailedPDCacheHandler.addToSkipCache(pollID);
					break;
				default:
					break;
				}
				// When monitor-failure alerts are on, every row whose severity is not the clear
				// severity gets a FailedPollData record, whatever its status.
				if (FailedPDConstants.alertMonitorFailures
						&& !(severity == OpManagerUtil.getInstance().getClearSeverity())) {
					FailedPDCacheHandler.getIdVsFpd().put(pollID,
							new FailedPollData(pollID, monitorType, status, severity));
				}
				FailedPDCacheHandler.getFailedPDs().remove(pollID);
			}
		} catch (Exception ex) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in loadExistingFPDsFromDB", ex,
					"REFRESH_CACHE", 6, (String) map.get("username"));
		}
	}
    
    /**
     * Registers each inserted FailedCredentials row, by device name and protocol, in the
     * failed-credential cache.
     */
    public void loadFailedCredentialDetailsFromDB() {
		try {
			 String deviceName = null;
			 String protocol = null;
			 HashMap<String, Object> outputValues = ((HashMap) map.get("DataObjectValue"));
			 WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
			 Iterator<Row> itr = finalDobj.getRows("FailedCredentials");
			 while (itr.hasNext()) {
				 Row row = itr.next();
				 deviceName = row.getString("DeviceName");
				 protocol = row.getString("Protocol");
				 FailedCredentialUtil.addFailedCredentilalInfoToCache(deviceName,protocol);
			 }
		 }catch(Exception ex) {
			 DeviceMigrationLogs.getInstance().addErrorLog("Error in loadFailedCredentialDetailsFromDB", ex,
						"REFRESH_CACHE", 6, (String) map.get("username"));
		 }
	 }
    
    /**
     * Adds each migrated device to DeviceCache after reading it back through TopoAPI by NAME, then
     * looks up each migrated network by NAME. This log user comes from ConverterValues, unlike the
     * other methods, which use the map's own username.
     */
    private void refreshDeviceCache() {
            try{
            	HashMap<String,Object> outputValues = ((HashMap) map.get("DataObjectValue"));
            	HashMap converterValues = (HashMap) map.get("ConverterValues");
            	String userName = (String) converterValues.get("username");
            	HashMap finalSchemaObj = (HashMap)outputValues.get("SchemaObject");
            	ArrayList deviceList = (ArrayList) finalSchemaObj.get("OpManagerObject");
            	TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            	Iterator itr = deviceList.iterator();
            	while(itr.hasNext()){
            		HashMap row = (HashMap) itr.next();
            		String moName = row.get("NAME").toString();
            		OpManagerObject obj = topoAPI.getByName(moName);
            		if(obj==null) {
            			DeviceMigrationLogs.getInstance().addLog("Device not available as obj is null : " + moName, "DEVICECACHE", 6, userName);
            			// A missing device is skipped; the rest and the network list are still refreshed.
            			continue;
            		}
            		// A null result from addDevice is not logged and does not stop the loop.
            		DeviceCache device = DeviceCacheHandler.getInstance().addDevice(obj);
            		if(device!=null){
            			DeviceMigrationLogs.getInstance().addDebugLog("Device cache refreshed ", "DEVICECACHE",6, userName);
            		}
            	}
            	ArrayList nwList = (ArrayList) finalSchemaObj.get("OPMNetwork");
            	itr = nwList.iterator();
            	while(itr.hasNext()){
            		HashMap row = (HashMap) itr.next();
            		String moName = row.get("NAME").toString();
            		// The result is discarded; only the lookup is made for each network.
            		topoAPI.getByName(moName);
            	}
            	DeviceMigrationLogs.getInstance().addDebugLog("Network cache refreshed ", "DEVICECACHE",6, userName);
            }catch(Exception ex){
                    ex.printStackTrace();
            }
    }

    /**
     * Central handling for a failed batch. It adds the batch to the failed list, records status
     * 1004, and sends notification 5 with DEVICE_FAILED_LIST to the destination probe. It then
     * tells the source probe to carry on with the next batch (type 1) or to finish with the merged
     * pass-through data of the completed batches (type 6).
     */
    private void doCentralFailProcesing() {
		try {
			doFailProcessing();
			DeviceMigrationListener.getInstance().processMigrationStatusConstants(map, 1004, null);
			HashMap<String, Object> outputValues = ((HashMap) map.get("DataObjectValue"));
			HashMap<String, Object> converterValues = ((HashMap) map.get("ConverterValues"));
			// Only ConverterValues loses the completed list; the list in DeviceValues is kept and
			// read below.
			converterValues.remove("DEVICE_COMPLETED_NAME_LIST");
			HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
			ArrayList opmObj = (ArrayList) finalSchemaObj.get("OpManagerObject");
			ArrayList newDeviceList = new ArrayList();
			// The failed names are taken from the migrated schema's OpManagerObject entries, not
			// from the DeviceValues NAME list.
			for (Object deviceName : opmObj) {
				newDeviceList.add(((HashMap) deviceName).get("NAME"));
			}
			map.put("DEVICE_FAILED_LIST", newDeviceList);
			
			map.put("NotificationType", 5);
			sendData((String) map.get("toProbe"), map, false);
			
			HashMap<String, Object> deviceValues = ((HashMap) map.get("DeviceValues"));
			// NAME is removed only after the message to the destination probe is sent, so that
			// message still carries the failed batch's names.
			deviceValues.remove("NAME");
			map.put("DeviceValues", deviceValues);
			ArrayList<String> nameList = (ArrayList<String>) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
			ArrayList<String> completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
			// If the pending list is empty and no batch has completed (the completed list is empty,
			// or absent on the first batch), NotificationType is still 5 from the send above, so
			// the message to the source probe repeats that type.
			if (!nameList.isEmpty() ) {
				map.put("NotificationType", 1);
			} else if (completedList != null && !completedList.isEmpty()) {
				// The pass-through maps of the completed batches are merged into DeviceValues, as
				// in the final-batch path of doCentralSuccessProcessing.
				HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
				HashMap combinedMap = DeviceMigrationUtil.getInstance().mergePassThruMaps(completePassMap.values());
				deviceValues.putAll(combinedMap);
				map.put("DeviceValues", deviceValues);
				map.put("NotificationType", 6);
			}
			sendData((String) map.get("fromProbe"), map, false);
			DeviceMigrationLogs.getInstance().addDebugLog(
					"Failed  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE",
					0, "System");
		} catch (Exception e) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", e, "FAIL_PROCESSING",6,(String) map.get("username"));
		}
	}
    /**
     * Probe handling for a failed insert: it records the batch as failed and sends notification
     * 104 through the sendData path with no region.
     */
    private void doProbeFailProcessing() {
		try {
			doFailProcessing();
			map.put("NotificationType", 104);
			sendData(null, map, false);
			DeviceMigrationLogs.getInstance().addDebugLog(
					"Failed  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE",
					0, "System");
		} catch (Exception e) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", e, "FAIL_PROCESSING",6,(String) map.get("username"));
		}
	}

    /**
     * Drops this batch's pass-through object and appends the current NAME list to
     * DEVICE_FAILED_NAME_LIST, creating the list if it is absent. For example, failed [a] and NAME
     * [b, c] give [a, b, c]. Both callers run it before their own sends.
     */
    private void doFailProcessing() throws Exception {
    	HashMap<String,Object> deviceValues = ((HashMap) map.get("DeviceValues"));
        deviceValues.remove("PassThruObject");
        ArrayList<String> failedList = (ArrayList) deviceValues.get("DEVICE_FAILED_NAME_LIST");
        if(failedList == null){
                failedList = new ArrayList<>();
        }
        ArrayList currentNameList = (ArrayList) deviceValues.get("NAME");
        failedList.addAll(currentNameList);
        deviceValues.put("DEVICE_FAILED_NAME_LIST", failedList);
        map.put("DeviceValues", deviceValues);
    }

	/**
	 * Central handling for a successful batch. It moves DEVICE_PROCESSED_NAME_LIST from
	 * ConverterValues into the completed list, records status 1003, and stores this batch's
	 * pass-through object. It then sends notification 6 with all merged pass-through data when no
	 * names are pending, or notification 1 to start the next batch; both go to the source probe.
	 */
	private void doCentralSuccessProcessing() {
		try {
			HashMap<String, Object> deviceValues = ((HashMap) map.get("DeviceValues"));
			HashMap converterValues = ((HashMap) map.get("ConverterValues"));

			ArrayList<String> nameList = (ArrayList<String>) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
			ArrayList<String> completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
			ArrayList currentNameList = (ArrayList) converterValues.remove("DEVICE_PROCESSED_NAME_LIST");
			if (completedList == null) {
				// On the first batch the processed list object itself becomes the completed list.
				completedList = currentNameList;
			} else {
				completedList.addAll(currentNameList);
			}
			deviceValues.put("DEVICE_COMPLETED_NAME_LIST", completedList);
			String regionID = (String) map.get("fromProbe");
			DeviceMigrationListener.getInstance().processMigrationStatusConstants(map, 1003, null);
			if (nameList.isEmpty()) {
				HashMap passMap = (HashMap) deviceValues.remove("PassThruObject");
				HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
				if (completePassMap == null) {
					completePassMap = new HashMap();
				}
				// The key is the (empty) pending list. Only the collected values matter here,
				// because the map is merged and then discarded.
				completePassMap.put(nameList, passMap);
				HashMap combinedMap = DeviceMigrationUtil.getInstance().mergePassThruMaps(completePassMap.values());
				deviceValues.putAll(combinedMap);
				map.put("DeviceValues", deviceValues);
				map.put("NotificationType", 6);
				sendData(regionID, map, false);
				DeviceMigrationLogs.getInstance().addDebugLog("Sending  MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE",
						" MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", 0, "System");
			} else {
				HashMap passMap = (HashMap) deviceValues.remove("PassThruObject");
				HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
				if (completePassMap == null) {
					completePassMap = new HashMap();
				}
				// The key is a copy of the pending list, so later changes to that list cannot
				// alter a key already stored in the HashMap. The pending list shrinks between
				// batches, so each batch gets a different key.
				completePassMap.put((ArrayList<String>) nameList.clone(), passMap);
				// The collection is put back so later batches, and the final merge, can see every
				// earlier pass-through object.
				deviceValues.put("PassThruDevicesObject", completePassMap);
				map.put("DeviceValues", deviceValues);
				map.put("NotificationType", 1);
				sendData(regionID, map, false);
				DeviceMigrationLogs.getInstance().addDebugLog("Sending  MOVE_DEVICE_START_FROMPROBE", " MOVE_DEVICE_START_FROMPROBE",
						0, "System");
			}
			DeviceMigrationLogs.getInstance().addDebugLog(
					"Ending  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE",
					0, "System");
		} catch (Exception ex) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", ex, "FAIL_PROCESSING",6,(String) map.get("username"));
		}
	}

    /**
     * Probe handling for a successful insert. The audit and the notification are in separate try
     * blocks, so a failing audit still lets notification 105 be sent.
     */
    private void doProbeSuccessProcessing() {
        try {
            Map auditOperations = OpManagerServerUtil.auditOperations;
            
            String fromProbeName = (String)map.get("fromProbe");
            String toProbeName = (String)map.get("toProbe");
            
            String desc;
            HashMap<String,Object> deviceValues = ((HashMap) map.get("DeviceValues"));
            ArrayList<String> deviceList = (ArrayList<String>) deviceValues.get("NAME");
            if(deviceList!=null){
			// The audit text names only the first device, for example the resource text, then
			// -dev1-probeA - probeB. An empty NAME list throws here and is logged as an audit
			// error.
			desc = NmsUtil.GetString("webclient.enterprise.Device.Migration.Success") + "-" + deviceList.get(0) + "-"
					+ fromProbeName + " - " + toProbeName;
                AuditUtil.getInstance().doAudit((Long)auditOperations.get("webclient.audit.device.migration"), desc, 3, null);
            }
        }catch(Exception ex) {
        	DeviceMigrationLogs.getInstance().addErrorLog("Error in adding audit data", ex, "AUDIT",6,(String) map.get("username"));
        }
        try {            
            HashMap<String,Object> outputValues = ((HashMap) map.get("DataObjectValue"));
            WritableDataObject finalDobj = (WritableDataObject)outputValues.get("DataObject");
            HashMap converterValues = (HashMap)map.get("ConverterValues");
            HashMap nameMap = (HashMap)converterValues.get("SENSORNAMEMap");
            if(nameMap != null) {
                // Builds an old-to-new hardware sensor ID map. Each inserted HardwareSensor row's
                // new SENSORID is keyed by the old ID that SENSORNAMEMap gives for its SENSORNAME.
                // A name missing from SENSORNAMEMap yields a null key.
                HashMap sensorIDConverterMap = new HashMap();
                Iterator<Row> rowItr = finalDobj.getRows("HardwareSensor");
                while(rowItr.hasNext()) {
                    Row row = rowItr.next();
                    String sensorName = (String)row.get("SENSORNAME");
                    Long newsensorid = (Long)row.get("SENSORID");
                    Long oldsensorid = (Long)nameMap.get(sensorName);
                    sensorIDConverterMap.put(oldsensorid, newsensorid);
                }
                converterValues.put("HARDWARESENSORIDDYNAMICMap", sensorIDConverterMap);
                map.put("ConverterValues", converterValues);
            }
            
            map.put("NotificationType", 105);
            sendData(null, map, false);
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", ex, "FAIL_PROCESSING",6,(String) map.get("username"));
        }
    }

    /**
     * A null region goes to the ITOMEEDataTransfer overload without a region ID; otherwise the
     * payload goes to the named region. Every caller in this class passes false for
     * advancedEncryption.
     */
    private void sendData(String regionID, HashMap map, boolean advancedEncryption) throws Exception{
        if(regionID == null){
            ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map, advancedEncryption),DeviceMigrationListener.getInstance().getModuleID(),1);
        }else{
            ITOMEEDataTransfer.getInstance().sendData(regionID,DataObjectUtil.getDataObject(map, advancedEncryption),DeviceMigrationListener.getInstance().getModuleID(),true);
        }
    }
}
