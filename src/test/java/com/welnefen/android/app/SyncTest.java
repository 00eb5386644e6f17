/*
 * Exercises the sync flow through EPTScannerServer. A synccomplete marker in a watched MSYNC
 * folder triggers the import of contacts and calendar files, and a later recorded start applies
 * metadata XML tags to scanned tracks. Further tests check that a marker present at start is acted
 * on and that a newly created MSYNC folder gets its own observer. Others check that tags fill only
 * tracks left unknown and that scan starts do not block while the media database is locked.
 */
package com.welnefen.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends HostTestCase {
    /**
     * Builds one track element whose path is relative to the storage root; album and title derive
     * from the artist, so artist A gives Album A and Song A.
     */
    static String track(String aPath, String aArtist, String aTrackNumber) {
        return "<track path=\"" + aPath + "\" artist=\"" + aArtist + "\" album=\"Album " + aArtist
                + "\" track_name=\"Song " + aArtist + "\" track_number=\"" + aTrackNumber + "\"/>";
    }

    /**
     * Starts the service without extras and returns the instance, so tests can read fields such as
     * mFileObservers.
     */
    EPTScannerServer startService() {
        Intent intent = new Intent(mApplication, EPTScannerServer.class);
        return Robolectric.buildService(EPTScannerServer.class, intent).create().startCommand(0, 1).get();
    }

    ContentValues audio(String aPath) {
        return rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", aPath).get(0);
    }

    /**
     * Inserts an audio row directly, with album set to the same value as artist.
     */
    Uri addAudio(String aPath, String aArtist, String aTitle, int aTrack) {
        ContentValues values = new ContentValues();
        values.put("_data", aPath);
        values.put("is_music", 1);
        values.put("artist", aArtist);
        values.put("album", aArtist);
        values.put("title", aTitle);
        values.put("track", aTrack);
        return mApplication.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void finishedSyncIsImportedScannedAndTagged() throws Exception {
        File msync = new File(mRoot, "MSYNC");
        File calendar = write(msync, "calendar1.xml", ImportTest.CALENDAR);
        File metadata = write(msync, "metadata1.xml", "<metadata>" + track("/Music/a.mp3", "A", "1")
                + track("/Music/b.mp3", "B", "2") + "</metadata>");
        write(new File(mRoot, "Music"), "a.mp3", "a");
        write(new File(mRoot, "Music"), "b.mp3", "b");
        // The service starts before the marker exists, so the marker written below must be noticed
        // while the service runs.
        startService();

        // An empty synccomplete file in MSYNC is what the service reacts to.
        write(msync, "synccomplete", "");
        waitFor(() -> !calendar.exists());
        assertEquals(2, rows(CalendarContract.Events.CONTENT_URI, null).size());

        runStartedService();
        waitFor(() -> !metadata.exists());
        // The media stub gives each newly scanned file <unknown> tags, so metadata1.xml fills
        // every field, including track number 1.
        ContentValues a = audio(mRoot + "/Music/a.mp3");
        assertEquals("A", a.getAsString("artist"));
        assertEquals("Album A", a.getAsString("album"));
        assertEquals("Song A", a.getAsString("title"));
        assertEquals(1, (int) a.getAsInteger("track"));
        assertEquals("Song B", audio(mRoot + "/Music/b.mp3").getAsString("title"));
    }

    @Test
    public void markerPresentAtStartIsProcessed() throws Exception {
        File msync = new File(mRoot, "MSYNC");
        // The marker is written before the service starts, so only a check made at startup can see
        // it.
        write(msync, "synccomplete", "");
        File addressBook = write(msync, "addressbook1.xml", ImportTest.ADDRESS_BOOK);
        startService();

        waitFor(() -> !addressBook.exists());
        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, null).size());
    }

    @Test
    public void newMsyncFolderInAWatchedFolderGetsItsOwnObserver() throws Exception {
        File folder = new File(mRoot, "Phone");
        folder.mkdirs();
        EPTScannerServer service = startService();
        // Observers are counted before the new folder exists, so exactly one more is expected once
        // it is created.
        int observers = service.mFileObservers.size();

        File msync = new File(folder, "MSYNC");
        msync.mkdirs();
        waitFor(() -> service.mFileObservers.size() == observers + 1);
        // Its events arrive once its Robolectric shadow has started the watcher.
        Object shadow = Shadow.extract(service.mFileObservers.get(observers));
        waitFor(() -> ReflectionHelpers.getField(shadow, "watcherRunnable") != null);
        File calendar = write(msync, "calendar1.xml", ImportTest.CALENDAR);
        write(msync, "synccomplete", "");

        waitFor(() -> !calendar.exists());
        assertEquals(2, rows(CalendarContract.Events.CONTENT_URI, null).size());
    }

    @Test
    public void scannerFinishedAppliesTagsToUnknownTracksOnly() throws Exception {
        // a, c and d look unscanned, with artist <unknown> and track 0, while b already has real
        // tags.
        addAudio(mRoot + "/Music/a.mp3", "<unknown>", "a", 0);
        addAudio(mRoot + "/Music/b.mp3", "Known", "Known", 5);
        addAudio(mRoot + "/Other/c.mp3", "<unknown>", "c", 0);
        addAudio(mRoot + "/Sub/Music/d.mp3", "<unknown>", "d", 0);
        // Track a's number is the non-numeric x, and c is listed with tags yet is expected to stay
        // <unknown>.
        File metadata = write(new File(mRoot, "MSYNC"), "metadata1.xml", "<metadata>" + track("/Music/a.mp3", "A", "x")
                + track("/Music/b.mp3", "B", "2") + track("/Other/c.mp3", "C", "3") + "</metadata>");
        // A nested MSYNC's paths resolve against its parent folder, so /Music/d.mp3 here means
        // mRoot/Sub/Music/d.mp3.
        File subMetadata = write(new File(mRoot, "Sub/MSYNC"), "metadata2.xml",
                "<metadata>" + track("/Music/d.mp3", "D", "4") + "</metadata>");

        ContentResolver resolver = mApplication.getContentResolver();
        Uri playlists = MediaStore.Audio.Playlists.getContentUri("external");
        ContentValues name = new ContentValues();
        name.put("name", "Empty");
        resolver.insert(playlists, name);
        name.put("name", "Full");
        resolver.insert(playlists, name);
        Uri full = resolver.insert(playlists, name);
        ContentValues member = new ContentValues();
        member.put("playlist_id", full.getLastPathSegment());
        member.put("audio_id", 1);
        // The members URI has five path segments, which the media stub maps to its members table.
        resolver.insert(Uri.withAppendedPath(full, "members"), member);

        // The receiver is called directly with the root's URI, and the start it records should
        // process every metadata file under the root, nested ones included.
        new SDCardMonitor().onReceive(mApplication,
                new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(mRoot)));
        runStartedService();
        waitFor(() -> !metadata.exists() && !subMetadata.exists());

        ContentValues a = audio(mRoot + "/Music/a.mp3");
        assertEquals("A", a.getAsString("artist"));
        assertEquals("Song A", a.getAsString("title"));
        // The unparsable track x leaves the track at 0 while artist and title are still applied.
        assertEquals(0, (int) a.getAsInteger("track"));
        ContentValues b = audio(mRoot + "/Music/b.mp3");
        assertEquals("Known", b.getAsString("artist"));
        // b keeps its existing tags even though metadata lists it with B and 2.
        assertEquals(5, (int) b.getAsInteger("track"));
        assertEquals("<unknown>", audio(mRoot + "/Other/c.mp3").getAsString("artist"));
        ContentValues d = audio(mRoot + "/Sub/Music/d.mp3");
        assertEquals("D", d.getAsString("artist"));
        assertEquals(4, (int) d.getAsInteger("track"));

        // Both memberless playlists are expected to be removed, even the one named Full, leaving
        // only the one with a member.
        List<ContentValues> left = rows(playlists, null);
        assertEquals(1, left.size());
        assertEquals(full.getLastPathSegment(), left.get(0).getAsString("_id"));
    }

    @Test
    public void scanRequestsWhileTheScannerIsBusyDoNotHoldUpTheStart() throws Exception {
        Intent intent = new Intent(mApplication, EPTScannerServer.class)
                .putExtra("SCANNED_PATH", Uri.fromFile(mRoot).toString());
        EPTScannerServer service = Robolectric.buildService(EPTScannerServer.class, intent).create().get();
        // The scanner thread waits for the media database while this thread holds it.
        mMediaProvider.mDatabase.beginTransaction();
        Thread starts = new Thread(() -> {
            for (int startId = 1; startId <= 3; startId++) {
                service.onStartCommand(intent, 0, startId);
            }
        });
        starts.start();
        // If a start blocked on the locked database, the thread would still be alive after 5 s and
        // the assertion would fail.
        starts.join(5000);
        boolean waiting = starts.isAlive();
        // The transaction ends before the assertion so that a blocked thread can finish whatever
        // the outcome.
        mMediaProvider.mDatabase.endTransaction();
        assertFalse(waiting);
    }
}
