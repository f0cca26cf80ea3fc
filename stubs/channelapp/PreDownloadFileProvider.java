package channelapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

/**
 * Stand-in, not part of the product: the content provider of a channel, another app (an app
 * store or game centre) that pre-downloads a game's files, as mgpa's ProviderFileMover reaches it
 * through the URIs of its channel config; registered by the run that needs it (e.g.
 * Robolectric.setupContentProvider). It keeps the files of each game (query parameter pkg) in
 * {@link #folder}; a name ending in ".part" is still downloading.
 * <ul>
 * <li>check?pkg=P: one row, one int column: 1 when it holds a file for P, else 0.</li>
 * <li>files?pkg=P&md5=M: a row (md5, fileUri, state: 2 done, 1 downloading) for each of P's files
 * whose bytes have the md5 M (any case).</li>
 * <li>delete files?pkg=P&file=F...: deletes P's files named F (by name or file URI); answers how
 * many went.</li>
 * </ul>
 */
public class PreDownloadFileProvider extends ContentProvider {

    /** Where the channel keeps the files of the game pkg. */
    public static File folder(Context context, String pkg) {
        return new File(context.getCacheDir(), "channel/" + pkg);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File[] files(Uri uri) {
        String pkg = uri.getQueryParameter("pkg");
        File[] files = pkg == null ? null : folder(getContext(), pkg).listFiles();
        return files == null ? new File[0] : files;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("check".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"support"});
            cursor.addRow(new Object[] {files(uri).length > 0 ? 1 : 0});
            return cursor;
        }
        String md5 = uri.getQueryParameter("md5");
        if (!"files".equals(uri.getLastPathSegment()) || md5 == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"md5", "fileUri", "state"});
        for (File file : files(uri)) {
            String fileMd5 = md5(file);
            if (md5.equalsIgnoreCase(fileMd5)) {
                cursor.addRow(new Object[] {fileMd5, Uri.fromFile(file).toString(), file.getName().endsWith(".part") ? 1 : 2});
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> names = uri.getQueryParameters("file");
        int deleted = 0;
        for (File file : files(uri)) {
            if ((names.contains(file.getName()) || names.contains(Uri.fromFile(file).toString())) && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    private static String md5(File file) {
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

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
