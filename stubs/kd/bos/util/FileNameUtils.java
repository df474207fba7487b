// Stand-in for the platform's file path builder.
package kd.bos.util;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + folder + "/" + fileName;
    }
}
