/*
 * Before each test, installs the contacts, calendar and media provider stubs under their real
 * authorities and takes the primary external storage directory as mRoot. Helpers write text files
 * and poll a condition for up to 15 seconds. Others run the next recorded start of
 * EPTScannerServer and read any provider's rows back as ContentValues.
 */
package com.welnefen.android.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.CalendarProvider;
import stubs.ContactsProvider;
import stubs.MediaProvider;

/**
 * Registers the provider stand-ins and holds what the tests share: files, the recorded service
 * starts, and a bounded wait for the service's threads.
 */
abstract class HostTestCase {
    Application mApplication;
    File mRoot;
    MediaProvider mMediaProvider;

    @Before
    public void setUpHost() {
        mApplication = RuntimeEnvironment.getApplication();
        mRoot = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // The media stub is kept so a test can reach its database directly.
        mMediaProvider = Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static File write(File aFolder, String aName, String aText) throws Exception {
        // Missing parent folders are created first, and an existing file of the same name is
        // overwritten.
        aFolder.mkdirs();
        File file = new File(aFolder, aName);
        FileWriter writer = new FileWriter(file);
        writer.write(aText);
        writer.close();
        return file;
    }

    static void waitFor(Callable<Boolean> aCondition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!aCondition.call()) {
            // Fails the test once 15000 ms pass without the condition holding, checking every 50
            // ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Runs the service start that the app recorded last, as the system would. */
    EPTScannerServer runStartedService() throws Exception {
        // Waits up to 15 s for a start to be recorded, then consumes it, so successive calls run
        // successive starts.
        waitFor(() -> shadowOf(mApplication).peekNextStartedService() != null);
        Intent intent = shadowOf(mApplication).getNextStartedService();
        return Robolectric.buildService(EPTScannerServer.class, intent).create().startCommand(0, 1).get();
    }

    List<ContentValues> rows(Uri aUri, String aSelection, String... aArguments) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        // Rows come back ordered by _id, so index 0 is the earliest inserted row.
        Cursor cursor = mApplication.getContentResolver().query(aUri, null, aSelection, aArguments, "_id");
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }
}
