/*
 * Process-wide debug switches; DownloadCore.init copies debugMode into both logging flags.
 */
package download;

public class DebugConfig {

    public static boolean debugMode;
    public static boolean testMode;
    public static String environment = "prod";
    public static boolean logDetails;
    public static boolean logDownloads;
}
