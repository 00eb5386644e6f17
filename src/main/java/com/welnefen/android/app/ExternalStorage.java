/*
 * Builds a map of storage roots: the primary external storage directory always goes under sdCard.
 * When the storage manager reports one, the first volume that is not primary, is removable and is
 * mounted goes under externalSdCard.
 */
package com.welnefen.android.app;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the storage roots: "sdCard" is the primary external storage, "externalSdCard" a mounted
 * removable card other than the primary one, absent when there is none.
 */
public class ExternalStorage {
    private static final String TAG = "EPT-Server";

    public static Map<String, File> getAllStorageLocations(Context aContext) {
        Map<String, File> locations = new HashMap<String, File>();
        locations.put("sdCard", Environment.getExternalStorageDirectory());

        // Any exception while querying volumes is swallowed, so the caller still receives the
        // sdCard entry.
        try {
            StorageManager storageManager = (StorageManager) aContext.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                if (!volume.isPrimary() && volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    locations.put("externalSdCard", volume.getDirectory());
                    // Only the first matching volume is kept, and further cards are ignored.
                    break;
                }
            }
        } catch (Exception e) {
        }

        return locations;
    }
}
