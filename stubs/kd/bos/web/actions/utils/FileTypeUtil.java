// Stand-in for the platform's file type detection: the name gets the extension its content shows.
package kd.bos.web.actions.utils;

import java.io.IOException;
import java.io.InputStream;

public final class FileTypeUtil {
    private FileTypeUtil() {
    }

    public static String getFileRealName(String fileName, InputStream in) throws IOException {
        byte[] head = new byte[4];
        int read = in.read(head);
        String ext = null;
        if (read >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            ext = "png";
        } else if (read >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8) {
            ext = "jpg";
        }
        if (ext == null) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return (dot < 0 ? fileName : fileName.substring(0, dot)) + "." + ext;
    }
}
