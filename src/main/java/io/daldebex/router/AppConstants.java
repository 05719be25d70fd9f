/*
 * Holds file-name prefixes and extensions for upload and backup files, and the names of two UDP
 * log setup files.
 */
package io.daldebex.router;

public class AppConstants
{
    public static final String UPLOAD_FILE_PREFIX = "upload_";
    public static final String UPLOAD_FILE_EXT = ".json";

    public static final String UDP_LOG_SETUP_FILE = "pluginlogger.udp";
    public static final String UDP_LOG_SETUP_SENSORS = "x-udplog.udp";

    public static final String BACKUP_FILE_PREFIX = "backup_";
}
