/*
 * Receives zip archives that probes upload to the central server and, when the method header is
 * "Get", sends back one queued zip for the calling region. doPost first checks that the server
 * role is 1, then validates the regionID and authKey headers through ProbeAuthenticationHandler.
 * For uploads it requires a FILENAME header and the application/zip content type, and keeps the
 * target path under the archive zip directory. It refuses the upload while the network share is
 * disconnected or startup archiving is running, copies the file into place, and hands a Properties
 * describing it to NOCMonitorsDataHandler.setRequest. handleReadOperation streams a zip from
 * filedata/<regionID> and deletes it after sending.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileCollector extends HttpServlet {

  /**
   * Compares canonical paths, so symlinks, "." and ".." are resolved before the check. The added
   * separator requires dir to lie strictly inside base: with base /a/zip, the dir /a/zip2 fails
   * because "/a/zip/" is not its prefix, and dir equal to base also fails.
   */
  private static boolean isWithinDirectory(String baseDir, String dir) throws IOException {
    String canonicalBase = new File(baseDir).getCanonicalPath();
    String canonicalDir = new File(dir).getCanonicalPath();
    return canonicalDir.startsWith(canonicalBase + File.separator);
  }
  
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    
    SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
    // Any server whose role value is not 1 gets a 401 before any header is read.
    if (!(NmsUtil.getServerRole()==1)) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
      OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized product access invoked from host Name :: " + securityRequest.getRemoteHost(), null);
      return;
    }
    String contentType = securityRequest.getContentType();
    
    String regionID = securityRequest.getHeader("regionID");
    String authKey = securityRequest.getHeader("authKey");
    String fileName = securityRequest.getHeader("FILENAME");
    String method = securityRequest.getHeader("method");
    
    if(regionID == null || authKey==null)
    {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
        OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: " + securityRequest.getRemoteHost(), null);
        return;
    }
    // Only regionID is URL-decoded, and the decoded form is what is authenticated and later used
    // as a directory name; authKey is passed as received.
    regionID = URLDecoder.decode(regionID, "UTF-8");
    boolean isValid = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionID, authKey);
    if(!isValid)
    {
       response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
       OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: " + securityRequest.getRemoteHost(), null);
       return;
    }
    // Read requests need no FILENAME or content type because nothing is uploaded; the comparison
    // is case-sensitive, so "GET" falls through to the upload path.
    if( "Get".equals(method))
    {
      handleReadOperation(regionID, response);
      return;
    }
    if (null == fileName || null == contentType) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
        OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: " + securityRequest.getRemoteHost(), null);
        return;
    }
    if (!contentType.equals("application/zip")) {
      OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Content : contentType=" + contentType + " from " + securityRequest.getRemoteHost(), null);
      response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Unauthorized Content");
      return;
    }
    // Any name containing two consecutive dots is refused, including a harmless one such as
    // "data..zip".
    if(fileName.contains("..\\") || fileName.contains("../") || fileName.contains(".."))
    {
      OpManagerLogger.EE_ARCHIVELOG.fail("Archive File Name is Null", null);
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
      return;
    }
    
    // FilenameUtils.getName then keeps only the last path segment, so "x/y/NOC_1.zip" becomes
    // "NOC_1.zip". Names starting with NOC_ go to the shared filedata/zip directory whatever the
    // region, and they skip the region containment check.
    String zipDirName = FileHandler.getFilePath("archivedata" + File.separator + "zip" + File.separator + regionID);
    fileName = FilenameUtils.getName(fileName);
    if(fileName.startsWith("NOC_")){
      zipDirName = FileHandler.getFilePath("filedata"+ File.separator + "zip");
    }
    else if (!isWithinDirectory(FileHandler.getFilePath("archivedata" + File.separator + "zip"), zipDirName)) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
      OpManagerLogger.EE_ARCHIVELOG.fail("Region directory is outside of the archive directory: " + zipDirName, null);
      return;
    }
    String zipFileName = zipDirName + File.separator + fileName;
    try {
          // A second containment check on the full file path. If resolving canonical paths throws,
          // the error is only logged and the upload continues.
          String canonicalDestinationDirPath = new File(zipDirName).getCanonicalPath();
          String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
          if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
            OpManagerLogger.EE_ARCHIVELOG.fail("Entry is outside of the target directory: " + zipFileName, null);
            return;
          }
        } catch (Exception e) {
          OpManagerLogger.EE_ARCHIVELOG.fail("Issue with canonical path" + regionID, e);
        }
    
    // This is logged before the share and startup checks, so uploads that are later refused still
    // appear as received.
    OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE RECEIVED : Archive file received  : " + zipFileName + " from probe : " + regionID, 2);
    FileHandler zipDirHandler = new FileHandler(zipDirName);
    
    // Both 503 refusals happen before the uploaded stream is read, so nothing is written to the
    // zip directory.
    if (FileHandler.isNetworkShareDisconnected()) {
      OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE RECEIVE Stopped : from probe : " + regionID + " due to Central shared folder disconnection", 2);
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Central :: Shared Folder inaccessible");
      return;
    }
    if(NOCMonitorsDataHandler.getInstance().processingStartupArchive)
    {
    	OpManagerLogger.EE_ARCHIVELOG.fail("Startup Archiving is in progress. Once the startup archiving is completed, Central will receive the files from the probe." + securityRequest.getRemoteHost(), null);
    	response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Startup Archiving is in progress. Once the startup archiving is completed, Central will receive the files from the probe");
    	return;
    }
    // The directory is made readable and writable for its owner only. Failures are just printed;
    // the copy below would then fail and surface as a ServletException.
    if(!zipDirHandler.exists())
    {
      try
      {
        zipDirHandler.mkdirs();
        File zipDir=new File(zipDirName);
        zipDir.setReadable(true,true);
        zipDir.setWritable(true,true);
      }
      catch(Exception ex)
      {
          ex.printStackTrace();
      }
    }
    
    // The security wrapper exposes the request body as an uploaded file. FileUtils.copyFile
    // overwrites any existing zip with the same name in the target directory.
    UploadedFileItem fileItem = securityRequest.getStreamContentAsFile();
    File file = fileItem.getUploadedFile();
    File zipFile;
    try {
      zipFile = new File(zipFileName);
      FileUtils.copyFile(file, zipFile);
      Properties archiveProp = new Properties();
      archiveProp.setProperty("regionID", regionID);
      archiveProp.setProperty("zipFileName", zipFileName);
      archiveProp.setProperty("fileName", fileName);
      
      // The tracking headers are forwarded only in lite-mode central and only when REQUESTID is
      // present. Each one is set only if non-null, because Properties.setProperty rejects null
      // values.
      if(EEFrameworkUtil.isLiteModeCentral()){
    	  String requestId = securityRequest.getHeader("REQUESTID");
    	  if(requestId != null){
    		  archiveProp.setProperty("REQUESTID", requestId);
    		  
    		  String probeRequestId = securityRequest.getHeader("PROBEREQUESTID");
    		  if(probeRequestId != null){
    			  archiveProp.setProperty("PROBEREQUESTID", probeRequestId);
    		  }
    		  
    		  String remainingFiles = securityRequest.getHeader("REMAININGFILES");
    		  if(remainingFiles != null){
    			  archiveProp.setProperty("REMAININGFILES", remainingFiles);
    		  }
    		  
    		  String fileType = securityRequest.getHeader("FILETYPE");
    		  if(fileType != null){
    			  archiveProp.setProperty("FILETYPE", fileType);
    		  }
    		  
    		  String totalFiles = securityRequest.getHeader("TOTALFILES");
    		  if(totalFiles != null){
    			  archiveProp.setProperty("TOTALFILES", totalFiles);
    		  }
    	  }
      }
      
      // The LaMa start and end times are forwarded only together with a lookup table name.
      String LaMaLookupTableName = securityRequest.getHeader("LaMaLookupTableName");
      if(LaMaLookupTableName != null){
    	  archiveProp.setProperty("LaMaLookupTableName", LaMaLookupTableName);
    	
    	  String LaMaStartTime= securityRequest.getHeader("LaMaStartTime");
    	  if(LaMaStartTime != null){
    		  archiveProp.setProperty("LaMaStartTime", LaMaStartTime);
    	  }
    	  
    	  String LaMaEndTime= securityRequest.getHeader("LaMaEndTime");
    	  if(LaMaEndTime != null){
    		  archiveProp.setProperty("LaMaEndTime", LaMaEndTime);
    	  }
      }
      
      // Further processing of the archive happens in NOCMonitorsDataHandler. Any failure in the
      // copy or in this handoff is logged and rethrown as a ServletException carrying only the
      // message.
      NOCMonitorsDataHandler.getInstance().setRequest(archiveProp);
    } catch (Exception e) {
      OpManagerLogger.EE_ARCHIVELOG.fail("Problem while receiving archive data from probe : " + regionID, e);
      throw new ServletException(e.getMessage());
    }
    return;
  }
  
  /**
   * An out-of-bounds region directory, a missing directory and a directory with no zip files all
   * get the same 200 "No files found." reply.
   */
  public void handleReadOperation(String regionID, HttpServletResponse response) throws ServletException, IOException {
      try {
    	  String zipDirName = FileHandler.getFilePath("filedata"+ File.separator + regionID);
          if(!isWithinDirectory(FileHandler.getFilePath("filedata"), zipDirName))
          {
              response.setStatus(HttpServletResponse.SC_OK);
              response.getWriter().write("No files found.");
              return ;
          }
          FileHandler zipDirHandler = new FileHandler(zipDirName);
          if(!zipDirHandler.exists())
          {
        	  response.setStatus(HttpServletResponse.SC_OK);
              response.getWriter().write("No files found.");
              return ;
          }
          
          File folder = (File) zipDirHandler.getFile();
          // The .zip suffix is matched case-insensitively. listFiles returns null on an I/O error,
          // which is handled like an empty folder.
          File[] files = folder.listFiles(
              (dir, name) -> name.toLowerCase().endsWith(".zip")
          );
          
          if (files == null || files.length == 0) {
            response.setStatus(HttpServletResponse.SC_OK);
              response.getWriter().write("No files found.");
              return ;
          }
          
          response.setContentType("application/zip");
          File file = files[0];
          int index = 0;
          // This prefix check has no trailing separator, unlike isWithinDirectory.
          if(!file.getCanonicalPath().startsWith(new File(zipDirName).getCanonicalPath()))
          {
	  	  response.setStatus(HttpServletResponse.SC_OK);
              response.getWriter().write("No files found.");
              return ;
          }
          
           OutputStream out = response.getOutputStream();
           // If the first entry is not a regular file, for example a directory named x.zip,
           // nothing is written and the response is an empty body with the zip content type.
           if (file.isFile()) {
        	   // Skip (and delete) files larger than the configured transfer limit; when none is left, answer as for an empty folder
        	   while(index < files.length) {
        		   // The limit is re-read on every pass and is configured in megabytes: a setting
        		   // of 10 gives 10*1024*1024 = 10485760 bytes. A non-numeric value makes
        		   // parseLong throw, and the catch below rethrows it.
        		   long maxSizeInBytes = Long.parseLong(EESettingsHandler.getInstance().getPropertyVal("TRANSFER_FILE_MAX_SIZE"))*1024*1024;
        		   if(file.length() <= maxSizeInBytes){
        			   break;
        		   }
        		   OpManagerLogger.DISTOUT.log(file.getName() + " File size is too big to transfer max size is " +  maxSizeInBytes, 3);
        		   file.delete();
        		   if(++index == files.length) {
        			   // The content type is cleared because the body is now plain text rather
        			   // than a zip.
        			   response.setContentType(null);
        			   out.write("No files found.".getBytes());
        			   return;
        		   }
        		   file = files[index];
        	   }
        	   
        	   response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        	   response.setContentLength((int) file.length());
        	   try(BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
				   byte[] buffer = new byte[4096];
				   int bytesRead;
				   while ((bytesRead = inputStream.read(buffer)) != -1) {
					   out.write(buffer, 0, bytesRead);
	        	   }
			   }
			   // Deleting after streaming makes each zip a one-time delivery. If deletion fails,
			   // deleteOnExit removes the file only at JVM exit, so it can be served again until
			   // then.
			   boolean deleted = file.delete();
			   if(!deleted){
				file.deleteOnExit();
			   }
    	   }
    	   out.flush();    	   
       }
         catch(Exception e)
               {
            e.printStackTrace();
            throw e;
              }
  }
}
