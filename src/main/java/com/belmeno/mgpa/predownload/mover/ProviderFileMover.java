/*
 * Implements FileMover by calling another app's content provider through URIs taken from a channel
 * config. checkUri reports whether pre-download is supported, downloadUri is queried by md5 for a
 * finished file URI, and deleteUri removes files. Each operation acquires its own client on
 * providerUri, makes one call and closes it in finally. Below API 24, with an empty URI, with no
 * client or on any exception, the result is false or "none" rather than a thrown error. The debug,
 * verbose and state hooks do nothing.
 */
package com.belmeno.mgpa.predownload.mover;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.common.AppConfig;
import com.belmeno.mgpa.config2.PreDownloadConfig3;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.List;

public class ProviderFileMover implements FileMover {

    public final String channel;

    public final String providerUri;
    public final String checkUri;
    public final String downloadUri;
    public final String deleteUri;

    public ProviderFileMover(String channel, String providerUri, String checkUri, String downloadUri, String deleteUri) {
        this.channel = channel;
        this.providerUri = providerUri;
        this.checkUri = checkUri;
        this.downloadUri = downloadUri;
        this.deleteUri = deleteUri;
    }

    /**
     * Copies the five channel settings straight across; any of the URIs may be empty, which simply
     * disables the matching operation.
     */
    public static ProviderFileMover fromConfig(PreDownloadConfig3.ChannelConfig dlcConfig) {
        return new ProviderFileMover(
                dlcConfig.channel,
                dlcConfig.providerUri,
                dlcConfig.checkUri,
                dlcConfig.downloadUri,
                dlcConfig.deleteUri
        );
    }

    @Override
    public void setDebugEnabled(boolean enabled) {
    }

    @Override
    public void setVerbose(boolean on) {
    }

    @Override
    public void onStateChanged(String channelId, boolean open, String error) {
    }

    public static final String LOG_TAG = AppConfig.LOG_PREFIX + "-CommonFileMover";

    /**
     * Returns null when providerUri is empty or the SDK is below 24; otherwise the caller owns the
     * client and must close it. An unstable client means a death of the provider's process shows
     * up as an exception from calls, which the callers catch.
     */
    private ContentProviderClient acquireClient() {
        ContentProviderClient unstableClient = null;
        if (!StringUtil.isEmpty(providerUri)) {
            Uri uri = Uri.parse(providerUri);
            if (Build.VERSION.SDK_INT >= 24) {
                unstableClient = AppUtil.getAppContext()
                        .getContentResolver()
                        .acquireUnstableContentProviderClient(uri);
            }
        }
        return unstableClient;
    }

    @Override
    public boolean isSupportPreDownload() {
        if (StringUtil.isEmpty(checkUri)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }

        boolean result = false;
        ContentProviderClient unstableClient = null;
        Cursor cursor = null;
        try {

            unstableClient = acquireClient();
            if (unstableClient == null) {
                LogUtil.d(LOG_TAG, "[isSupportPreDownload]: unstableClient get null. in channel: " + channel);
                return result;
            }

            // Only the int in the first column of the first row matters; 1 means supported, and
            // any other value, an empty cursor or a null cursor leaves false.
            cursor = unstableClient.query(Uri.parse(checkUri), null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int code = cursor.getInt(0);
                result = code == 1;
                LogUtil.d(LOG_TAG, "[isSupportPreDownload]: in channel: " + channel + " res: " + result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on the early return above as well, so neither the cursor nor the client is
            // leaked.
            CloserUtil.close(cursor);
            CloserUtil.close(unstableClient);
        }

        return result;

    }


    @Override
    public String getPreDownloadFilePath(String md5, String fileName) {

        LogUtil.d(LOG_TAG, "[getPreDownloadFilePath]: fileName: " + fileName + " channel: " + channel);

        // "none" is the sentinel returned for every failure path, including no matching row.
        String result = "none";

        if (StringUtil.isEmpty(downloadUri)) {
            return result;
        }


        if (Build.VERSION.SDK_INT < 24) {
            return result;
        }

        ContentProviderClient unstableClient = null;
        Cursor cursor = null;
        try {

            unstableClient = acquireClient();
            if (unstableClient == null) {
                return result;
            }

            Uri queryUri = Uri.parse(downloadUri).buildUpon().appendQueryParameter("md5", md5).build();

            cursor = unstableClient.query(queryUri, null, null, null, null);

            if (cursor == null) {
                return result;
            }

            int md5Index = cursor.getColumnIndex("md5");
            int fileUriIndex = cursor.getColumnIndex("fileUri");
            int stateIndex = cursor.getColumnIndex("state");

            // The provider must return all three columns by these names; if any one is missing the
            // lookup gives up.
            if (md5Index < 0 || fileUriIndex < 0 || stateIndex < 0) {
                return result;
            }

            // The first row whose md5 matches ignoring case, whose state is 2 and whose fileUri is
            // non-empty wins; rows before it are skipped, rows after it are not read.
            while (cursor.moveToNext()) {

                String rowMd5 = cursor.getString(md5Index);

                String fileUri = cursor.getString(fileUriIndex);

                int state = cursor.getInt(stateIndex);

                LogUtil.d(LOG_TAG, "[getPreDownloadFilePath]:  in channel: " + channel
                        + " fileName: " + fileName
                        + " fileUri: " + fileUri
                        + " state: " + state);

                if (md5.equalsIgnoreCase(rowMd5)
                        && state == 2
                        && !TextUtils.isEmpty(fileUri)) {

                    result = fileUri;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(cursor);
            CloserUtil.close(unstableClient);
        }

        return result;
    }


    @Override
    public boolean deleteFiles(List<String> urlList) {

        if (StringUtil.isEmpty(deleteUri)) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }

        ContentProviderClient unstableClient = null;
        try {
            unstableClient = acquireClient();
            if (unstableClient == null) {
                return false;
            }

            // Each entry becomes a repeated file parameter, so [a, b] yields ?file=a&file=b in one
            // request; an empty list sends the bare deleteUri.
            Uri.Builder builder = Uri.parse(deleteUri).buildUpon();
            for (String file : urlList) {
                builder.appendQueryParameter("file", file);
            }

            // The count of deleted rows is ignored, so true only means the call completed without
            // throwing.
            unstableClient.delete(builder.build(), null, null);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(unstableClient);
        }

        // Reached only when the delete threw an exception.
        return false;
    }


    @Override
    public String getChannel() {
        return channel;
    }
}
