/*
 * Notification type codes from File.properties that select a processor.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalFileTypeConstatnts {

    public static final int PROCESS_ML_MODELS_DEVICE_MIGRATION = 1;
}
