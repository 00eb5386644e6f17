/*
 * Runs as a background service that watches storage roots and their first-level folders for an
 * MSYNC folder and a synccomplete file, and applies track metadata from XML files in MSYNC to the
 * media store. Each start rebuilds the set of EptFileObserver instances from scratch. A
 * synccomplete file, present at construction or created later, starts a ProcessDataFilesThread for
 * the folder above MSYNC, and a newly created MSYNC folder gets its own observer. A MOUNTED_PATH
 * extra also starts a ProcessDataFilesThread, while a SCANNED_PATH extra is queued to one lazily
 * created ScannerThread, which handles requests one at a time under a partial wake lock.
 * mFileObservers is shared by start, destruction and observer callbacks, and is guarded by the
 * service's monitor.
 */
package com.welnefen.android.app;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.xml.sax.Attributes;

public class EPTScannerServer extends Service {

    /**
     * Names for the metadata XML: a metadata root holding track elements, whose attributes carry
     * artist, album, a storage-relative path, track number and title.
     */
    static final String METADATA_ROOT_ELEMENT = "metadata";
    static final String METADATA_TRACK_ELEMENT = "track";
    static final String METADATA_ARTIST_ATTRIBUTE = "artist";
    static final String METADATA_ALBUM_ATTRIBUTE = "album";
    static final String METADATA_PATH_ATTRIBUTE = "path";
    static final String METADATA_TRACK_NUMBER_ATTRIBUTE = "track_number";
    static final String METADATA_TRACK_NAME_ATTRIBUTE = "track_name";
    private static final String TAG = "EPT-Server: " + Config.variantText();
    @Override
    public synchronized void onDestroy() {
        for (EptFileObserver observer : mFileObservers) {
            observer.stopWatching();
        }
        if (mScannerThread != null) mScannerThread.interrupt();
    }

    /**
     * Created by the first startScanInNewThread call and reused after that; stays null if only
     * mounts or observers have triggered work.
     */
    private ScannerThread mScannerThread = null;
    /**
     * Set to the service itself in start(); observers pass it to ProcessDataFilesThread, so
     * start() must run before any observer is built.
     */
    Context mContext;
    ArrayList<EptFileObserver> mFileObservers;

    public EPTScannerServer() {
        mFileObservers = new ArrayList<EPTScannerServer.EptFileObserver>();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        start(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start(intent);

        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    /**
     * Single worker over a queue of path messages, so scan requests are handled strictly one after
     * another and never overlap.
     */
    class ScannerThread extends Thread {

        private class RootElementListener implements ElementListener
        {
            @Override
            public void start(Attributes attributes) {
            }

            @Override
            public void end() {

            }

        }

        /**
         * The SAX parser calls start() once per track element; all data is in attributes, so the
         * whole media store update happens there, synchronously during parsing.
         */
        private class TrackElementListener implements ElementListener
        {
            @Override
            public void start(Attributes attributes) {
                Cursor cursor = null;
                try {
                    String fileName = attributes.getValue(METADATA_PATH_ATTRIBUTE);
                    // Only paths under /Music/ that contain a dot are applied. The path is
                    // relative to the storage root, so mRootPath is put in front: root /sdcard
                    // with path /Music/a.mp3 queries DATA=/sdcard/Music/a.mp3. A missing path
                    // attribute gives null, and the catch below skips that track.
                    if (fileName.startsWith("/Music/") && fileName.contains(".")) {
                        // The values match the placeholders in selection in order: the full path,
                        // then tag values treated as unset. A row is updated only if it is music
                        // and at least one of artist, album, title or track is unset or null.
                        String[] selectionArgs = {mRootPath + fileName, "<unknown>", "<unknown>", "<unknown>",
                                "0", "", "", "", ""};

                        ContentResolver resolver = mContext.getContentResolver();
                        String[] trackProjection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC,
                                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.TRACK};
                        final String selection = MediaStore.Audio.Media.DATA + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                                "(" + MediaStore.Audio.Media.ARTIST + "=? OR " + MediaStore.Audio.Media.ALBUM +
                                "=? OR " + MediaStore.Audio.Media.TITLE + "=? OR " + MediaStore.Audio.Media.TRACK + "=? OR " +
                                MediaStore.Audio.Media.ARTIST + "=? OR " + MediaStore.Audio.Media.ALBUM + "=? OR " + MediaStore.Audio.Media.TITLE + "=? OR " +
                                MediaStore.Audio.Media.TRACK + " =? OR " + MediaStore.Audio.Media.ARTIST + " IS NULL OR " + MediaStore.Audio.Media.ALBUM + " IS NULL OR " +
                                MediaStore.Audio.Media.TITLE + " IS NULL OR " + MediaStore.Audio.Media.TRACK + " IS NULL)";
                        // The query returns no rows when the file is not indexed or all four tags
                        // are already set; isAfterLast is then true at once and nothing is
                        // updated.
                        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackProjection, selection, selectionArgs, null);
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            // Once a row matches, every non-empty attribute is written, including
                            // tags the row already had. Absent or empty attributes are left out,
                            // so those columns keep their stored values.
                            ContentValues values = new ContentValues();
                            String artistToSet = attributes.getValue(METADATA_ARTIST_ATTRIBUTE);
                            String albumToSet = attributes.getValue(METADATA_ALBUM_ATTRIBUTE);
                            String titleToSet = attributes.getValue(METADATA_TRACK_NAME_ATTRIBUTE);
                            String trackToSet = attributes.getValue(METADATA_TRACK_NUMBER_ATTRIBUTE);

                            if (artistToSet != null && !artistToSet.equals("")) {
                                values.put(MediaStore.Audio.Media.ARTIST, artistToSet);
                            }

                            if (albumToSet != null && !albumToSet.equals("")) {
                                values.put(MediaStore.Audio.Media.ALBUM, albumToSet);
                            }

                            if (titleToSet != null && !titleToSet.equals("")) {
                                values.put(MediaStore.Audio.Media.TITLE, titleToSet);
                            }

                            // Example: "07" parses and is stored as the text "07", while "A1" or a
                            // missing attribute throws, leaving TRACK as it was.
                            try {
                                //This will throw an exception if it's not an integer
                                Integer.parseInt(trackToSet);

                                if (trackToSet != null && !trackToSet.equals("")) {
                                    values.put(MediaStore.Audio.Media.TRACK, trackToSet);
                                }
                            } catch (Exception ex) {

                            }

                            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                            long trackId = cursor.getLong(idColumn);

                            // Each row is updated by its own id, so a row matched by the selection
                            // is written exactly once.
                            Uri theTrackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId);

                            resolver.update(theTrackUri, values, null, null);

                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Closing in its own try keeps a close failure from escaping start(), which
                    // would abort the parse of the remaining tracks.
                    try {
                        if (cursor != null) cursor.close();
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void end() {
            }
        }

        /**
         * Unbounded, so that sendMessage never holds up the caller while a request is processed.
         */
        private LinkedBlockingQueue<ScannerThreadMessage> mMessageQueue = new LinkedBlockingQueue<ScannerThreadMessage>();
        /**
         * This thread's own context from the constructor, separate from the service's mContext.
         */
        private Context mContext;
        /**
         * Root folder of the metadata file being parsed. processMetaData sets it before each
         * parseMetaData call, and TrackElementListener puts it in front of track paths; only this
         * thread uses it.
         */
        String mRootPath;
        final String where = MediaStore.Audio.Media.DATA + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                "(" + MediaStore.Audio.Media.ARTIST + "=? OR " + MediaStore.Audio.Media.ALBUM +
                "=? OR " + MediaStore.Audio.Media.TITLE + "=? OR " + MediaStore.Audio.Media.TRACK + "=? OR " +
                MediaStore.Audio.Media.ARTIST + "=? OR " + MediaStore.Audio.Media.ALBUM + "=? OR " + MediaStore.Audio.Media.TITLE + "=? OR " +
                MediaStore.Audio.Media.TRACK + " =? OR " + MediaStore.Audio.Media.ARTIST + " IS NULL OR " + MediaStore.Audio.Media.ALBUM + " IS NULL OR " +
                MediaStore.Audio.Media.TITLE + " IS NULL OR " + MediaStore.Audio.Media.TRACK + " IS NULL)";

        ScannerThread(Context aContext) {
            mContext = aContext;

        }

        public class ScannerThreadMessage {
            String mPath;
            ScannerThreadMessage(String aPath) {
                mPath = new String(aPath);
            }
        }

        /**
         * The queue is unbounded, so put() returns at once; if the caller is interrupted while
         * putting, the message is dropped without notice.
         */
        public void sendMessage(ScannerThreadMessage aThreadMessage)
        {
            try {
                mMessageQueue.put(aThreadMessage);
            }
            catch (InterruptedException e)
            {

            }
        }

        /**
         * requireChild makes the parse fail if the root holds no track element. Parse errors and
         * listener-free failures propagate to processMetaData after the reader is closed in
         * finally.
         */
        public void parseMetaData(File aMetaDataFile) throws Exception
        {
                Reader fileReader = new FileReader(aMetaDataFile);

                RootElement root = new RootElement(METADATA_ROOT_ELEMENT);
                Element entry = root.requireChild(METADATA_TRACK_ELEMENT);

                RootElementListener rootListener = new RootElementListener();
                TrackElementListener trackElementListener = new TrackElementListener();

                root.setElementListener(rootListener);
                entry.setElementListener(trackElementListener);

                try {
                    Xml.parse(fileReader, root.getContentHandler());
                } finally {
                    fileReader.close();
                }
        }

        /**
         * Looks only at a child named exactly MSYNC directly under the directory, and only at
         * plain files directly inside it whose names start with metadata. If several entries
         * match, only the first is used, and files are appended in reverse listing order.
         */
        void searchDirectoryForMetadataFiles(File aDirectoryPath, List<File>aMetadataFiles)
        {
            FileFilter dirFilter = new FileFilter(){
                public boolean accept(File file)
                {
                    String fileName = file.getName();

                    return (file.isDirectory() && fileName.equals("MSYNC"));
                }
            };

            File[] msyncFolders = aDirectoryPath.listFiles(dirFilter);

            if (msyncFolders.length > 0)
            {
                FileFilter filter = new FileFilter(){
                    public boolean accept(File file)
                    {
                        String fileName = file.getName();

                        return (!file.isDirectory() && fileName.startsWith("metadata"));

                    }
                };

                File[] files = msyncFolders[0].listFiles(filter);

                int j = files.length;
                while (j-- > 0)
                {
                    aMetadataFiles.add(files[j]);
                }
            }
        }

        /**
         * Collects metadata files from aPath/MSYNC and from the MSYNC folder of each immediate
         * subfolder, then parses each with mRootPath set to the folder that holds that MSYNC.
         * Example: /sdcard/MSYNC/metadata.xml gives mRootPath /sdcard, so track /Music/x.mp3
         * resolves to /sdcard/Music/x.mp3.
         */
        public void processMetaData(String aPath)
        {
            List <File> metadataFiles = new ArrayList<File>();

            File externalStorageDirectory = new File(aPath);

            // Not wrapped in a try: a failure here reaches run(), which drops the rest of this
            // request.
            searchDirectoryForMetadataFiles(externalStorageDirectory, metadataFiles);

            FileFilter filter = new FileFilter(){
                public boolean accept(File file)
                {
                    return (file.isDirectory());
                }
            };

            File[] myDirectories = externalStorageDirectory.listFiles(filter);

            int i = myDirectories.length;
            while (i-- > 0)
            {
                try
                {
                    File f = myDirectories[i];
                    searchDirectoryForMetadataFiles(f, metadataFiles);
                }
                catch (Exception e)
                {
                }
            }

            // Files are handled from the end of the list back to the start.
            i = metadataFiles.size();

            while (i-- > 0)
            {
                try {
                    String msyncFolderPath = metadataFiles.get(i).getParent();
                    File myMsyncFolder = new File(msyncFolderPath);
                    mRootPath = myMsyncFolder.getParent();
                    parseMetaData(metadataFiles.get(i));
                }
                catch (Exception e)
                {

                }
                finally
                {
                    try
                    {
                        // Deleted in finally whether parsing worked or not, so each metadata file
                        // is applied at most once.
                        metadataFiles.get(i).delete();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }

        /**
         * Removes every playlist that has no members, each by its own id.
         */
        private void deleteEmptyPlaylists()
        {
            Cursor playlists = null;
            try
            {
                Uri uri =
                        MediaStore.Audio.Playlists.getContentUri("external");
                final ContentResolver resolver = mContext.getContentResolver();
                playlists = resolver.query(uri, null, null,
                        null, null);

                int idIndex = playlists.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);

                playlists.moveToFirst();
                while (!playlists.isAfterLast()) {
                    String id = playlists.getString(idIndex);

                    // The members URI is built from the playlist id; a zero member count deletes
                    // that playlist by the same id.
                    Uri membersUri = Uri.parse("content://media/external/audio/playlists/" + id + "/members");
                    Cursor playlistTracks = resolver.query(membersUri, null, null, null, null);
                    if (playlistTracks.getCount() == 0)
                    {
                        String where = MediaStore.Audio.Playlists._ID + "=?";

                        resolver.delete(uri, where, new String[] {id});
                    }
                    playlistTracks.close();

                    playlists.moveToNext();
                }
            }
            catch(Exception e)
            {

            }
            finally
            {
                if (playlists != null) playlists.close();
            }
        }

        @Override
        public void run() {

            // Lowest priority, so scanning yields to the app's other threads.
            this.setPriority(Thread.MIN_PRIORITY);
            while (true) {
                PowerManager.WakeLock wl = null;

                try {
                    // Blocks while idle; the wake lock is taken only after a message arrives, so
                    // waiting never holds it.
                    ScannerThreadMessage message = mMessageQueue.take();

                    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running while media store work is done
                    // with the screen off.
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EPT");

                    wl.acquire();

                    // Each request first removes empty playlists, then applies metadata for the
                    // requested path.
                    deleteEmptyPlaylists();

                    processMetaData(message.mPath);
                }
                catch (InterruptedException e)
                {
                    // The service was destroyed.
                    return;
                }
                catch (Exception e)
                {

                }
                finally
                {
                    try
                    {
                        // Released in finally so a failed request cannot leave the lock held;
                        // other exceptions are swallowed and the loop waits for the next message.
                        if (wl != null) wl.release();
                    }
                    catch (Exception e2)
                    {

                    }
                }
            }
        }
    }

    /**
     * Watches aFolder/MSYNC for synccomplete if it exists; otherwise watches aFolder itself, so
     * that an MSYNC created later gets its own observer. Subfolders of the card are not watched.
     */
    private void WatchSdCardFolder(File aFolder)
    {
        String msyncString = aFolder.getPath()+ "/MSYNC";
        File msyncFolder = new File(msyncString);
        if (msyncFolder.exists()) {
            EptFileObserver topLevelFileObserver = new EptFileObserver(msyncString, aFolder.getPath(), true, this);
            mFileObservers.add(topLevelFileObserver);
            topLevelFileObserver.startWatching();
        }
        else {
            EptFileObserver topLevelFileObserver = new EptFileObserver(aFolder.getPath(), aFolder.getPath(), false, this);
            mFileObservers.add(topLevelFileObserver);
            topLevelFileObserver.startWatching();
        }
    }

    /**
     * Stops and discards every observer before rebuilding, so repeated starts do not stack
     * duplicate watchers. It then adds observers for the removable card, the primary storage root
     * and each first-level folder of primary storage. Building an MSYNC observer also starts
     * processing at once if synccomplete is already there.
     */
    private synchronized void startSyncCompleteWatchers()
    {
        Iterator<EptFileObserver> i = mFileObservers.iterator();

        while(i.hasNext()) {
            EptFileObserver observer = i.next();

            observer.stopWatching();
        }

        mFileObservers.clear();

        Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations(mContext);
        File externalSdCard = externalLocations.get("externalSdCard");

        if (externalSdCard != null) {
            WatchSdCardFolder(externalSdCard);
        }

        File externalLocation = Environment.getExternalStorageDirectory();

        String msyncString = externalLocation.getPath() + "/MSYNC";
        File msyncFolder = new File(msyncString);

        if (msyncFolder.exists()) {
            EptFileObserver topLevelFileObserver = new EptFileObserver(msyncString, externalLocation.getPath(), true, this);
            mFileObservers.add(topLevelFileObserver);
            topLevelFileObserver.startWatching();
        }
        else {
            EptFileObserver topLevelFileObserver = new EptFileObserver(externalLocation.getPath(), externalLocation.getPath(), false, this);
            mFileObservers.add(topLevelFileObserver);
            topLevelFileObserver.startWatching();
        }

        File[] fileList = externalLocation.listFiles();

        if (fileList != null) {
            for (int j = 0; j < fileList.length; j++)
            {
                if (fileList[j].isDirectory()) {
                    String msyncFolderName = fileList[j].getPath() + "/MSYNC";
                    File msyncFolderObject = new File(msyncFolderName);
                    if (msyncFolderObject.exists()) {
                        // The parent path passed on is the folder holding MSYNC, which is what
                        // ProcessDataFilesThread receives.
                        EptFileObserver fileObserver = new EptFileObserver(msyncFolderObject.getPath(), msyncFolderObject.getParent(), true, this);
                        mFileObservers.add(fileObserver);
                        fileObserver.startWatching();
                    }
                    else if (!fileList[j].getName().equalsIgnoreCase("MSYNC")){
                        EptFileObserver fileObserver = new EptFileObserver(fileList[j].getPath(), fileList[j].getParent(), false, this);
                        mFileObservers.add(fileObserver);
                        fileObserver.startWatching();
                    }
                }
            }
        }
    }

    private void start(Intent intent)
    {
        // Info files and observers are redone on every start command. MOUNTED_PATH takes
        // precedence over SCANNED_PATH and bypasses the scanner queue, and every exception is
        // swallowed.
        mContext = this;

        InfoFileCreator.createAndroidFileOnSdCards(mContext);
        InfoFileCreator.createLicenseFile(mContext);

        try {
            startSyncCompleteWatchers();
            String scannedPath = intent.getStringExtra("SCANNED_PATH");
            String mountedPath = intent.getStringExtra("MOUNTED_PATH");

            if (mountedPath != null) {
                ProcessDataFilesThread processDataFilesThread = new ProcessDataFilesThread(mContext, mountedPath, this);
                processDataFilesThread.start();
            } else if (scannedPath != null)
                startScanInNewThread(scannedPath);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The text after the scheme and colon is queued; a plain path with no scheme passes through
     * unchanged.
     */
    private void startScanInNewThread(String aPath) {
        if (mScannerThread == null) {
            mScannerThread = new ScannerThread(this);
            mScannerThread.start();
        }

        Uri uri = Uri.parse(aPath);
        String path = uri.getSchemeSpecificPart();
        ScannerThread.ScannerThreadMessage message = mScannerThread.new ScannerThreadMessage(path);

        mScannerThread.sendMessage(message);
    }

    /**
     * Watches one folder for created or moved-in entries. In MSYNC mode, a synccomplete entry
     * starts processing of mParentPath; in plain mode, a new MSYNC entry adds an MSYNC-mode
     * observer for it.
     */
    public class EptFileObserver extends FileObserver {
        boolean mIsMsyncFolder;
        String mParentPath;
        FileScanner mFileScanner;
        Service mService;
        String mObservedPath;

        EptFileObserver(String aObservedPath, String aParentPath, boolean aIsMsyncFolder, Service aService) {
            super(aObservedPath, FileObserver.CREATE|FileObserver.MOVED_TO);
            mParentPath = aParentPath;
            mIsMsyncFolder = aIsMsyncFolder;
            mService = aService;
            // Handles a synccomplete file that already exists when watching begins, since no event
            // would ever fire for it.
            if (mIsMsyncFolder == true) {
                String path = aObservedPath + "/synccomplete";
                File syncCompleteFile = new File(path);
                if (syncCompleteFile.exists() == true) {
                    ProcessDataFilesThread processDataFilesThread = new ProcessDataFilesThread(mContext, aParentPath, mService);
                    processDataFilesThread.start();
                }
            }
            mObservedPath = aObservedPath;
        }

        @Override
        public void onEvent(int event, String path) {
            // path is relative to the watched folder; only its name is compared, ignoring case.
            if (path != null) {
                File file = new File(path);
                if (mIsMsyncFolder == true) {
                    if (file.getName().equalsIgnoreCase("synccomplete")) {
                        mFileScanner = new FileScanner(EPTScannerServer.this, new File(mParentPath));
                        ProcessDataFilesThread processDataFilesThread = new ProcessDataFilesThread(mContext, mParentPath, mService);
                        processDataFilesThread.start();
                    }
                } else if (file.getName().equalsIgnoreCase("MSYNC")) {
                    // The new observer's constructor also catches a synccomplete written before it
                    // starts watching.
                    EptFileObserver topLevelFileObserver = new EptFileObserver(mObservedPath + "/MSYNC", mObservedPath, true, mService);
                    // onEvent runs on the FileObserver thread rather than the main thread, so the
                    // shared list is locked here.
                    synchronized (EPTScannerServer.this) {
                        mFileObservers.add(topLevelFileObserver);
                    }
                    topLevelFileObserver.startWatching();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
