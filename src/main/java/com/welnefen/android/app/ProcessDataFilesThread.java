/*
 * Makes one pass over the MSYNC folder directly under the given root. Files whose names start with
 * addressbook are SAX-parsed with AddressBookXmlParser and those starting with calendar with
 * CalendarXmlParser; all other files are left untouched. Each chosen file is deleted after its
 * parse even when parsing throws, and a missing or unlistable folder ends the run at once.
 */
package com.welnefen.android.app;

import android.app.Service;
import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports the contacts and calendar files that a sync left in a storage root's MSYNC folder, then
 * deletes each of them, whether it parsed or not.
 */
public class ProcessDataFilesThread extends Thread {
    private static final String TAG = "EPT-Server";
    private Context mContext;
    private String mRootPath;
    private Service mService;

    ProcessDataFilesThread(Context aContext, String aRootPath, Service aService) {
        mContext = aContext;
        mRootPath = aRootPath;
        mService = aService;
    }

    @Override
    public void run() {
        File[] files = new File(mRootPath, "MSYNC").listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            DefaultHandler parser;
            // Matching is by case-sensitive prefix, so addressbook1.xml qualifies but
            // AddressBook.xml does not.
            if (file.getName().startsWith("addressbook")) {
                parser = new AddressBookXmlParser(mContext);
            } else if (file.getName().startsWith("calendar")) {
                parser = new CalendarXmlParser(mContext);
            } else {
                continue;
            }

            try (Reader fileReader = new FileReader(file)) {
                Xml.parse(fileReader, parser);
            } catch (Exception e) {
            } finally {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
    }
}
