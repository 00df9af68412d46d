/*
 * Computes a file's MD5 by feeding it to MessageDigest in 64 KiB chunks, so the file is never held
 * in memory whole, then renders the 16-byte digest as hex.
 */
package jalvirex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5助手类
 */
public class MD5Helper {

    /**
     * Returns the MD5 of the file's bytes as 32 lower-case hex digits.
     */
    public static String getMD5(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                // Only count bytes are used, because the last read can fill just part of the
                // buffer.
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x pads to two digits and prints a byte as unsigned, so 10 gives "0a" and -1 gives
            // "ff".
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }
}
