/*
 * Checks StorageUtils under Robolectric, where ShadowStatFs supplies registered block counts for a
 * path. It covers free megabytes of the data directory, the free percentage and the low-space
 * threshold. It also creates a directory under external storage, and checks that an empty, null or
 * zero-block path gives -1.
 */
package com.ralrevan.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void freeSpaceOfTheDataDirectoryAndDirsOnDisk() {
        String data = Environment.getDataDirectory().getAbsolutePath();
        // Registered as 1000 total, 300 free and 512 available blocks. The available bytes are 512
        // * 4096 = 2,097,152, which is 2 MB, and 512 / 1000 gives 51.2%, so both values come from
        // available blocks, not free ones.
        ShadowStatFs.registerStats(data, 1000, 300, 512); // blocks of 4096 bytes
        assertEquals(2, StorageUtils.getDiskSpaceInMb());
        assertEquals(51.2f, StorageUtils.getSpacePercentage(data), 1e-4f);
        // 2 MB are free, so a threshold of 2 counts as low while 1 does not: the bound is
        // inclusive.
        assertTrue(StorageUtils.isLowDiskSpace(2));
        assertFalse(StorageUtils.isLowDiskSpace(1));

        File dir = StorageUtils.getDirOnDisk("x", "y");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "x/y"), dir);
        assertTrue(dir.isDirectory());
    }

    @Test
    public void noDirectoryOrNoBlocksGiveMinusOne() {
        // An empty path gives -1 rather than throwing; the percentage does the same for null.
        assertEquals(-1, StorageUtils.getSpaceInMb(""));
        assertEquals(-1f, StorageUtils.getSpacePercentage(null), 0f);
        ShadowStatFs.registerStats("/nothing", 0, 0, 0);
        // With zero total blocks the percentage would divide by zero, and -1 comes back instead.
        assertEquals(-1f, StorageUtils.getSpacePercentage("/nothing"), 0f);
    }
}
