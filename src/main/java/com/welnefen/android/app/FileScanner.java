/*
 * Walks a storage root recursively and sends every regular file to the media scanner over one
 * connection. It counts completions, and after the last one it disconnects and starts
 * EPTScannerServer with the root's file URI under SCANNED_PATH. The constructor connects at once,
 * and the listing and all scan requests wait for onMediaScannerConnected. Both callbacks are
 * synchronized on this object, so no completion can decrement the counter before it has been set.
 */
package com.welnefen.android.app;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the media scanner to index every file under a storage root and, when the last scan has
 * completed, hands the root to EPTScannerServer as SCANNED_PATH, as SDCardMonitor does.
 */
public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final String TAG = "EPT-Server";
    private Context mContext;
    private File mRoot;
    private MediaScannerConnection mConnection;
    private int mPendingScans;

    FileScanner(Context aContext, File aRoot) {
        mContext = aContext;
        mRoot = aRoot;
        mConnection = new MediaScannerConnection(aContext, this);
        mConnection.connect();
    }

    private void collectFiles(File aFolder, List<String> aPaths) {
        File[] files = aFolder.listFiles();
        // listFiles gives null for a path that cannot be listed, so such a folder simply adds no
        // paths.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file, aPaths);
            } else {
                aPaths.add(file.getPath());
            }
        }
    }

    @Override
    public synchronized void onMediaScannerConnected() {
        List<String> paths = new ArrayList<String>();
        collectFiles(mRoot, paths);
        mPendingScans = paths.size();

        // With no files, no completion callback will ever arrive, so finishing must happen here.
        if (mPendingScans == 0) {
            scansCompleted();
        }
        for (String path : paths) {
            mConnection.scanFile(path, null);
        }
    }

    @Override
    public synchronized void onScanCompleted(String aPath, Uri aUri) {
        if (--mPendingScans == 0) {
            scansCompleted();
        }
    }

    private void scansCompleted() {
        try {
            mConnection.disconnect();
            Intent intent = new Intent(mContext, EPTScannerServer.class);
            intent.putExtra("SCANNED_PATH", Uri.fromFile(mRoot).toString());
            mContext.startService(intent);
        } catch (Exception e) {
        }
    }
}
