package engines;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;

/**
 * Stand-in helper, not part of the product: what the download-engine stand-ins (DolphinEngine,
 * PeaceLoader) share. Their file list is the JSON array that the URL in their system property
 * answers, each entry {fileName, url, fileSize, md5}; files are fetched over HTTP(S) into
 * name.part and renamed when whole.
 */
public final class ServedFiles {

    /** Told of the bytes fetched so far; answers false to stop the transfer. */
    public interface Progress {
        boolean onBytes(long fetched);
    }

    private ServedFiles() {
    }

    /** The list behind the URL of the system property; IOException without one. */
    public static JSONArray list(String property) throws Exception {
        String url = System.getProperty(property, "");
        if (url.isEmpty()) {
            throw new IOException("no " + property);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONArray(out.toString(StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }

    /** Whether target holds the bytes of that md5. */
    public static boolean has(File target, String md5) {
        return target.isFile() && md5.equalsIgnoreCase(md5(target));
    }

    /**
     * Fetches url into target; false when progress stopped it (the part file stays). Throws on
     * a network error.
     */
    public static boolean fetch(String url, File target, Progress progress) throws IOException {
        File part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        long fetched = 0;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                fetched += n;
                if (!progress.onBytes(fetched)) {
                    return false;
                }
            }
        } finally {
            conn.disconnect();
        }
        target.delete();
        if (!part.renameTo(target)) {
            throw new IOException("can not rename " + part);
        }
        return true;
    }

    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        }
    }
}
