// Stand-in for the phone's media provider (authority media): audio media, playlists and their
// members, and the scan_file call through which MediaScannerConnection indexes one file.
package stubs;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

public class MediaProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, is_music INTEGER, artist TEXT, "
                        + "album TEXT, title TEXT, track INTEGER)",
                "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)",
                "CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER)"};
    }

    /** external/audio/media[/id], external/audio/playlists[/id] and external/audio/playlists/id/members. */
    @Override
    protected String table(Uri aUri) {
        if (aUri.getPathSegments().get(2).equals("media")) {
            return "audio";
        }
        return aUri.getPathSegments().size() == 5 ? "members" : "playlists";
    }

    @Override
    protected String keyColumn(Uri aUri) {
        return table(aUri).equals("members") ? "playlist_id" : "_id";
    }

    @Override
    public Bundle call(String aMethod, String aPath, Bundle aExtras) {
        // aMethod and aExtras are ignored, so any call scans aPath; the phone's provider
        // dispatches on the method name.
        Uri uri = null;
        Cursor cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=?",
                new String[] {aPath}, null);
        if (cursor.moveToFirst()) {
            uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        } else {
            String name = new File(aPath).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put("_data", aPath);
            values.put("is_music", mimeType != null && mimeType.startsWith("audio/") ? 1 : 0);
            values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            // File tags are never read, unlike the phone's scanner: every new row gets <unknown>
            // artist and album.
            values.put("artist", "<unknown>");
            values.put("album", "<unknown>");
            uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        cursor.close();

        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, uri);
        return result;
    }
}
