/*
 * Checks that a boot broadcast leads, through the service start it records, to an
 * MSYNC/android.xml info file on both the primary root and a removable card registered with the
 * shadow storage manager.
 */
package com.welnefen.android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class BootTest extends HostTestCase {
    @Rule
    public TemporaryFolder mCard = new TemporaryFolder();

    @Test
    public void bootWritesTheInfoFileOnEachRoot() throws Exception {
        // Before the volume is added only the primary root is reported, so the card root found
        // later must come from the volume registered below.
        assertFalse(ExternalStorage.getAllStorageLocations(mApplication).containsKey("externalSdCard"));
        StorageManager storageManager = (StorageManager) mApplication.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("card", mCard.getRoot(), "Card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());

        mApplication.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService calls, so the recorded start is run by hand here.
        runStartedService();

        for (File root : new File[] {mRoot, mCard.getRoot()}) {
            String info = new String(Files.readAllBytes(new File(root, "MSYNC/android.xml").toPath()));
            // Each info file must begin with the android element at version 100 and announce both
            // feature flags.
            assertTrue(info, info.startsWith("<android version=\"100\""));
            assertTrue(info, info.contains("supports_playlists_from_playlists_ept=\"true\""));
            assertTrue(info, info.contains("supports_album_art_from_tracks_xml=\"true\""));
        }
    }
}
