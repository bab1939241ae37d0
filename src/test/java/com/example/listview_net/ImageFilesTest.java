/*
 * Checks the image lists' storage helpers: FileUtil.writ2SD downloads a picture from the local
 * PalServer into a "net" folder on external storage, and BitmapManager.releaseAll empties its
 * static cache.
 */
package com.example.listview_net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import palserver.PalServer;

/** The image lists' card store and cache (FileUtil, BitmapManager), which no screen's test reaches. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilesTest {

    @Test
    public void picturesGoToTheCardsNetFolderAndAFailedOneLeavesNoFile() {
        PalServer.start();
        // External storage is marked mounted before anything is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File net = new File(Environment.getExternalStorageDirectory(), "net");
        assertTrue(FileUtil.writ2SD("http://service.example/WebService/images/1.jpg"));
        assertTrue(new File(net, "1.jpg").length() > 0);
        // A picture the server lacks gives false and leaves no partial file behind.
        assertFalse(FileUtil.writ2SD("http://service.example/WebService/images/none.jpg"));
        assertFalse(new File(net, "none.jpg").exists());
    }

    @Test
    public void releaseAllLeavesNoRecycledBitmapInTheCache() {
        Bitmap bit = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // The cache is static, so this entry stays visible to any later test in the same run.
        BitmapManager.cache.put("http://service.example/WebService/images/1.jpg", bit);
        BitmapManager.releaseAll();
        // releaseAll both recycles the bitmap and removes its key.
        assertTrue(bit.isRecycled());
        assertNull(BitmapManager.cache.get("http://service.example/WebService/images/1.jpg"));
    }
}
