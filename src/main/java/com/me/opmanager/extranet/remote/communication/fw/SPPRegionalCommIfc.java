package com.me.opmanager.extranet.remote.communication.fw;

import java.io.File;
import java.util.Properties;

/**
 * Contract for exchanging DataObjects and archive files with a server. Resources held by an
 * implementation are released only through shutdown().
 */
public interface SPPRegionalCommIfc {
	/**
	 * Initializes <code>SPPRegionalCommIfc</code> implementation using the given <code>props</code>.
	 * 
	 * @param props
	 * @return - Boolean value indicating success or failure
	 */
	boolean initialize(Properties props) throws CommunicationException;

	/**
	 * Method to write the given <code>DataObject</code> to the server.
	 * 
	 * @param dataObject
	 * @return
	 */
	DataObject write(DataObject dataObject) throws CommunicationException;

	/**
	 * Method to read DataObject.
	 * 
	 * @return
	 */
	DataObject read() throws CommunicationException;

	/**
	 * Method used to shutdown and cleanup the resources.
	 * When invoked the implementation should free all used resources.
	 * 
	 */
	void shutdown() throws CommunicationException;

	/**
	 * Posts the given file using the named method.
	 */
	boolean postArchives(File destFile, String method) throws CommunicationException;

	/**
	 * Overload of postArchives that also takes request properties.
	 */
	boolean postArchives(File destFile, String method, Properties props) throws CommunicationException;

	void readFiles() throws CommunicationException;

	/**
	 * Unlike the other methods, this one declares no checked exception.
	 */
	Properties checkWebServerConnection(DataObject dObj, String method);

}
