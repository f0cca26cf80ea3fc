/*
 * Checks ProviderFileMover against PreDownloadFileProvider, registered under the authority
 * "channel.predownload". The channel's check, download and delete URIs are loaded through
 * PreDownloadConfig3 and carry the app's package as a pkg query. Support depends on what is in the
 * package's provider folder. Files are looked up by MD5, and a delete removes only the URIs it is
 * given.
 */
package com.belmeno.mgpa.predownload.mover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.belmeno.mgpa.config2.PreDownloadConfig3;
import com.belmeno.mgpa.toolkit.util.AppUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import channelapp.PreDownloadFileProvider;

@RunWith(RobolectricTestRunner.class)
public class ProviderFileMoverTest {

    @Test
    public void theChannelsFinishedFileIsFoundByItsMd5AndDeletedThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.init(app);
        Robolectric.setupContentProvider(PreDownloadFileProvider.class, "channel.predownload");
        String uri = "content://channel.predownload/";
        String pkg = "?pkg=" + app.getPackageName();
        PreDownloadConfig3 config = new PreDownloadConfig3();
        config.load(new JSONObject("{\"channels\":[{\"channel\":\"store\",\"providerUri\":\"" + uri + "\",\"checkUri\":\""
                + uri + "check" + pkg + "\",\"downloadUri\":\"" + uri + "files" + pkg + "\",\"deleteUri\":\"" + uri + "files" + pkg + "\"}]}"));
        ProviderFileMover mover = ProviderFileMover.fromConfig(config.channels.get(0));
        // The package folder has not been created yet, so the channel reports no support.
        assertFalse(mover.isSupportPreDownload());

        File folder = PreDownloadFileProvider.folder(app, app.getPackageName());
        folder.mkdirs();
        File done = new File(folder, "a.pak");
        File part = new File(folder, "b.pak.part");
        Files.write(done.toPath(), "finished".getBytes());
        Files.write(part.toPath(), "partial".getBytes());
        // Once the folder holds a file, support is reported.
        assertTrue(mover.isSupportPreDownload());
        assertEquals(Uri.fromFile(done).toString(), mover.getPreDownloadFilePath(md5("finished").toUpperCase(), "a.pak"));
        // A ".part" file is skipped even when its MD5 matches, and any miss answers "none".
        assertEquals("none", mover.getPreDownloadFilePath(md5("partial"), "b.pak"));
        assertEquals("none", mover.getPreDownloadFilePath(md5("other"), "c.pak"));

        // Only the finished file is named, so the partial file must survive the delete.
        assertTrue(mover.deleteFiles(Collections.singletonList(Uri.fromFile(done).toString())));
        assertFalse(done.exists());
        assertTrue(part.exists());
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the BigInteger positive, and "%032x" pads to 32 hex digits, so a digest
        // with leading zero bytes still gives the full lower-case form.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
