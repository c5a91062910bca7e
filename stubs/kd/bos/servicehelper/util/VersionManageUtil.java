/*
 * Stand-in for the platform's version-management helper. checkFileType lets only .js and .xml
 * files through; unCompress turns Base64 of GZIP back into UTF-8 text; checkPermission asks the
 * stand-in service tier whether the signed-in user has the developer right (MetadataService
 * checkPermission on the developer portal). Both checks report a refusal by putting success=false
 * and a message into the given map, and leave it untouched otherwise.
 */
package kd.bos.servicehelper.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

public class VersionManageUtil {

    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";

    public static boolean checkFileType(String name, Map<String, Object> map) {
        if (name.endsWith(".js") || name.endsWith(".xml")) {
            return true;
        }
        map.put(SUCCESS, false);
        map.put(MESSAGE, "file type is not allowed: " + name);
        return false;
    }

    public static String unCompress(String text) throws IOException {
        byte[] compressed = Base64.getDecoder().decode(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The flag is kept for the platform's signature; the stand-in checks the one developer right. */
    public static void checkPermission(Map<String, Object> map, boolean flag) {
        long userId = RequestContext.get().getCurrUserId();
        Boolean hasRight = (Boolean) DispatchServiceHelper.invokeBOSService("bos", "MetadataService",
                "checkPermission", userId, 0L, null, "pc_devportal_main", "47150e89000000ac");
        if (!hasRight) {
            map.put(SUCCESS, false);
            map.put(MESSAGE, "no developer permission");
        }
    }
}
