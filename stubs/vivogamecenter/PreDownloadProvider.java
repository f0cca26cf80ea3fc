package vivogamecenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in, not part of the product: the content provider of the vivo game centre (another app,
 * com.vivo.game) under the authority com.vivo.game.idle.predownload, registered in the run (e.g.
 * Robolectric.setupContentProvider). It keeps each game's idle pre-download switch:
 * pre_download?query=switchStatus&pkgName=P answers one row, one int column (1 on, 0 off); an
 * update with switchStatus ("1"/"0") and pkgName sets it.
 */
public class PreDownloadProvider extends ContentProvider {

    private final Map<String, Integer> switches = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String pkgName = uri.getQueryParameter("pkgName");
        if (!"switchStatus".equals(uri.getQueryParameter("query")) || pkgName == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"switchStatus"});
        Integer status = switches.get(pkgName);
        cursor.addRow(new Object[] {status == null ? 0 : status});
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String pkgName = values.getAsString("pkgName");
        String status = values.getAsString("switchStatus");
        if (pkgName == null || !("1".equals(status) || "0".equals(status))) {
            return 0;
        }
        switches.put(pkgName, Integer.parseInt(status));
        return 1;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
