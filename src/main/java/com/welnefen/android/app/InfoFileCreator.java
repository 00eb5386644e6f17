/*
 * Writes an android.xml capabilities file into an MSYNC folder, creating the folder if needed, on
 * both primary storage and the removable card, then asks the media scanner to index it. The
 * license file methods write nothing.
 */
package com.welnefen.android.app;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Map;

public class InfoFileCreator {
    /**
     * Returns only the primary storage's result; the card's result is discarded.
     */
    public static boolean createAndroidFileOnSdCards(Context aContext) {
        File externalLocation = Environment.getExternalStorageDirectory();
        boolean status = createAndroidFileOnSdCard(externalLocation, aContext);

        Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations(aContext);
        File externalSdCard = externalLocations.get("externalSdCard");

        createAndroidFileOnSdCard(externalSdCard, aContext);
        return status;
    }

    /**
     * Returns true only when the file was written; an unwritable folder or any exception gives
     * false. With the values below, the file reads <android version="100" screen_pixels="0"
     * supports_playlists_from_playlists_ept="true"
     * supports_album_art_from_tracks_xml="true"></android>.
     */
    public static boolean createAndroidFileOnSdCard(File aRoot, Context aContext) {
        try {
            int version = 100;  // Hard-coded version number

            int pixels = 0;
            boolean supportsAlbumArt = true;
            boolean supportsPlaylistsFromPlaylistsEpt = true;

            File myMsyncFolder = new File(aRoot, "MSYNC");

            // The mkdirs result is not checked; canWrite below decides whether to write.
            myMsyncFolder.mkdirs();

            if (myMsyncFolder.canWrite()) {
                File file = new File(myMsyncFolder, "android.xml");
                FileWriter fstream = new FileWriter(file);
                BufferedWriter out = new BufferedWriter(fstream);

                String outputString = "<android version=\"" + version + "\"";

                outputString += " screen_pixels=\"" + pixels +"\"";

                outputString += " supports_playlists_from_playlists_ept=\"" + supportsPlaylistsFromPlaylistsEpt +"\"";
                outputString += " supports_album_art_from_tracks_xml=\"" + supportsAlbumArt + "\">";
                outputString += "</android>";
                out.write(outputString);
                out.close();

                String[] paths = new String[1];
                paths[0] = file.toString();
                // Scanning the new file makes it visible through the media store.
                MediaScannerConnection.scanFile(aContext, paths, null, null);

                return true;
            }
        }
        catch (Exception e) {

        }

        return false;
    }

    static boolean createLicenseFile(Context aContext) {
        Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations(aContext);
        File sdCard = Environment.getExternalStorageDirectory();
        File externalSdCard = externalLocations.get("externalSdCard");

        boolean status = createLicenseFile(sdCard, aContext);

        // Since the per-root overload always returns true, this result is always true.
        status |= createLicenseFile(externalSdCard, aContext);

        return status;
    }

    static boolean createLicenseFile(File aRoot, Context aContext) {

        return true;
    }
}
