/*
 * Stand-in for the platform's encrypter. No real cipher here: an encrypted value is the marker
 * "{enc}" followed by the Base64 of the value's UTF-8 bytes, e.g. "{enc}c2VjcmV0" for "secret".
 * decode hands back any value without the marker unchanged, and throws IllegalArgumentException
 * for a marked value that is not Base64.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String MARKER = "{enc}";

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(MARKER);
    }

    public static String decode(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        byte[] bytes = Base64.getDecoder().decode(value.substring(MARKER.length()));
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
