/*
 * Copies the body stream into a byte buffer chunk by chunk until read returns -1, then decodes all
 * of it at once.
 */
package ir.obrelin.doqa.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.mime.TypedInput;

/**
 * Reads a Retrofit response body as UTF-8 text; "" when there is no body or it cannot be read.
 */
public class ResponseBodyReader {

    public static String readString(TypedInput body) {
        if (body == null) {
            return "";
        }
        InputStream in = null;
        try {
            in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding after the loop keeps intact any multi-byte characters that span two chunks.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A failure mid-read drops any bytes already copied and returns an empty string.
            return "";
        } finally {
            // in stays null if body.in() threw, and the close is then skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
