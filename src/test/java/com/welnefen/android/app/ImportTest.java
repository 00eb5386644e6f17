/*
 * Feeds XML address book and calendar files through the import, either by a service start or by
 * running ProcessDataFilesThread on the test thread, and reads back what reached the contacts and
 * calendar stubs. The tests pin down how fields map into data columns, which calendar is chosen or
 * created, and how recurrences and reminders are converted. They also check that importing the
 * same file again adds nothing and that imported files are deleted.
 */
package com.welnefen.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest extends HostTestCase {
    static final String ADDRESS_BOOK = "<addressbook><contact>"
            + "<first_name>Ann</first_name><last_name>O'Neil</last_name>"
            + "<phone type=\"mobile\" value=\"+111\"/><phone type=\"home\" value=\"+222\"/><phone value=\"+999\"/>"
            + "<email type=\"work\" value=\"ann@example.com\"/>"
            + "<address type=\"home\"><street>1 Main St</street><city>Springfield</city><zip>12345</zip>"
            + "<state>IL</state><country>USA</country></address>"
            + "<organization>Acme</organization><birthday>129600</birthday>"
            + "</contact><contact>"
            + "<organization>Globex</organization><phone type=\"work\" value=\"+333\"/>"
            + "</contact></addressbook>";

    /**
     * Holiday spans 1704153600 − 1704067200 = 86400 seconds, expected as P86400S, and Standup
     * spans 1800 seconds. Standup's alarms at -900 and -3600 seconds become reminders of 15 and 60
     * minutes.
     */
    static final String CALENDAR = "<calendar><event>"
            + "<title>Holiday</title><start_date>1704067200</start_date><end_date>1704153600</end_date>"
            + "<all_day>true</all_day><frequency>once</frequency><time_zone>UTC</time_zone>"
            + "</event><event>"
            + "<title>Standup</title><start_date>1704186000</start_date><end_date>1704187800</end_date>"
            + "<frequency>WEEKLY</frequency><interval>2</interval><repeat_end_date>1711972800</repeat_end_date>"
            + "<alarm>-900</alarm><alarm>-3600</alarm>"
            + "</event></calendar>";

    List<ContentValues> data(String aMimeType) {
        return rows(ContactsContract.Data.CONTENT_URI, "mimetype=?", aMimeType);
    }

    void importFiles(File aRoot) throws Exception {
        // The service argument is null, and run is called directly rather than start, so the
        // import has finished when this returns.
        new ProcessDataFilesThread(mApplication, aRoot.getPath(), null).run();
    }

    @Test
    public void mountedPathImportsContactsOnce() throws Exception {
        File addressBook = write(new File(mRoot, "MSYNC"), "addressbook1.xml", ADDRESS_BOOK);
        Intent intent = new Intent(mApplication, EPTScannerServer.class).putExtra("MOUNTED_PATH", mRoot.getPath());
        // The import may finish after startCommand returns, so the file's deletion is awaited
        // before any rows are read.
        Robolectric.buildService(EPTScannerServer.class, intent).create().startCommand(0, 1);
        waitFor(() -> !addressBook.exists());

        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, null).size());
        List<ContentValues> names = data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        assertEquals(2, names.size());
        // In the data table a structured name keeps the given name in data2 and the family name in
        // data3.
        assertEquals("Ann", names.get(0).getAsString("data2"));
        assertEquals("O'Neil", names.get(0).getAsString("data3"));
        long ann = names.get(0).getAsLong("raw_contact_id");

        List<ContentValues> phones = data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // Ann's untyped +999 phone is expected to be dropped: only three phone rows result, the
        // third being Globex's work phone.
        assertEquals(3, phones.size());
        assertEquals("+111", phones.get(0).getAsString("data1"));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, (int) phones.get(0).getAsInteger("data2"));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, (int) phones.get(1).getAsInteger("data2"));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, (int) phones.get(2).getAsInteger("data2"));
        assertEquals(ann, (long) phones.get(1).getAsLong("raw_contact_id"));
        // Globex's phone belongs to a second raw contact, not to Ann's.
        assertFalse(ann == phones.get(2).getAsLong("raw_contact_id"));

        ContentValues email = data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).get(0);
        assertEquals("ann@example.com", email.getAsString("data1"));
        assertEquals(ContactsContract.CommonDataKinds.Email.TYPE_WORK, (int) email.getAsInteger("data2"));

        ContentValues address = data(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).get(0);
        // Postal fields land in StructuredPostal's columns: street in data4, city in data7, region
        // in data8, postcode in data9 and country in data10.
        assertEquals("1 Main St", address.getAsString("data4"));
        assertEquals("Springfield", address.getAsString("data7"));
        assertEquals("IL", address.getAsString("data8"));
        assertEquals("12345", address.getAsString("data9"));
        assertEquals("USA", address.getAsString("data10"));
        assertEquals(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, (int) address.getAsInteger("data2"));

        assertEquals(2, data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE).size());
        // The birthday is stored as a contact event row; 129600 seconds is 1.5 days past the
        // epoch, so the stored day is the day after the epoch.
        ContentValues birthday = data("vnd.android.cursor.item/contact_event").get(0);
        assertEquals("1970-01-02", birthday.getAsString("data1"));
        assertEquals(ann, (long) birthday.getAsLong("raw_contact_id"));

        // Ann is found by name, Globex by its organization: neither is added again.
        write(new File(mRoot, "MSYNC"), "addressbook1.xml", ADDRESS_BOOK);
        importFiles(mRoot);
        assertEquals(2, rows(ContactsContract.RawContacts.CONTENT_URI, null).size());
        // The phone count is unchanged as well, so matched contacts get no duplicate detail rows.
        assertEquals(3, data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).size());
    }

    @Test
    public void calendarImportCreatesACalendarAndSkipsRepeatedEvents() throws Exception {
        File calendar = write(new File(mRoot, "MSYNC"), "calendar1.xml", CALENDAR);
        importFiles(mRoot);
        assertFalse(calendar.exists());

        List<ContentValues> calendars = rows(CalendarContract.Calendars.CONTENT_URI, null);
        // With no calendar present the import creates one named iPhone on a local account; the
        // calendar stub accepts this only through a sync-adapter URI that names the account and
        // its type.
        assertEquals(1, calendars.size());
        assertEquals("iPhone", calendars.get(0).getAsString("name"));
        assertEquals(CalendarContract.ACCOUNT_TYPE_LOCAL, calendars.get(0).getAsString("account_type"));

        List<ContentValues> events = rows(CalendarContract.Events.CONTENT_URI, null);
        assertEquals(2, events.size());
        ContentValues holiday = events.get(0);
        // Seconds in the file become milliseconds: 1704067200 × 1000.
        assertEquals(1704067200000L, (long) holiday.getAsLong("dtstart"));
        assertEquals("P86400S", holiday.getAsString("duration"));
        assertEquals(1, (int) holiday.getAsInteger("allDay"));
        // A frequency of once gives no recurrence rule.
        assertNull(holiday.getAsString("rrule"));
        assertEquals(calendars.get(0).getAsLong("_id"), holiday.getAsLong("calendar_id"));

        ContentValues standup = events.get(1);
        assertEquals("P1800S", standup.getAsString("duration"));
        // Without all_day the column is left unset rather than set to 0.
        assertNull(standup.getAsString("allDay"));
        // WEEKLY and interval 2 become FREQ and INTERVAL, and repeat_end_date becomes UTC UNTIL
        // with WKST=MO after it. lastDate below is that same end time × 1000.
        assertEquals("FREQ=WEEKLY;INTERVAL=2;UNTIL=20240401T000000Z;WKST=MO", standup.getAsString("rrule"));
        assertEquals(1711972800000L, (long) standup.getAsLong("lastDate"));

        List<ContentValues> reminders = rows(CalendarContract.Reminders.CONTENT_URI, "event_id=?",
                standup.getAsString("_id"));
        assertEquals(2, reminders.size());
        // Reminders follow the order of the alarm elements, and negative second offsets become
        // positive minutes: -900 / -60 = 15.
        assertEquals(15, (int) reminders.get(0).getAsInteger("minutes"));
        assertEquals(60, (int) reminders.get(1).getAsInteger("minutes"));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, (int) reminders.get(0).getAsInteger("method"));

        write(new File(mRoot, "MSYNC"), "calendar1.xml", CALENDAR);
        importFiles(mRoot);
        // Importing the same file again adds no events and no second calendar.
        assertEquals(2, rows(CalendarContract.Events.CONTENT_URI, null).size());
        assertEquals(1, rows(CalendarContract.Calendars.CONTENT_URI, null).size());
    }

    @Test
    public void calendarImportUsesTheFirstCalendar() throws Exception {
        // The Work calendars go through a sync-adapter URI because the calendar stub rejects any
        // other calendar insert.
        Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Work")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example").build();
        // Explicit ids 7 and 8 make the first calendar identifiable in the assertion below.
        for (int id : new int[] {7, 8}) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            mApplication.getContentResolver().insert(calendars, values);
        }
        write(new File(mRoot, "MSYNC"), "calendar1.xml", CALENDAR);
        importFiles(mRoot);

        assertEquals(2, rows(CalendarContract.Calendars.CONTENT_URI, null).size());
        // Both events land in calendar 7, the lowest id, and no iPhone calendar is added
        // alongside.
        assertEquals(2, rows(CalendarContract.Events.CONTENT_URI, "calendar_id=7").size());
    }

    @Test
    public void mountedCardIsImported() throws Exception {
        // The card is a sibling of the primary root rather than inside it, so it stands as a
        // separate mount.
        File card = new File(mRoot.getParentFile(), "card");
        File calendar = write(new File(card, "MSYNC"), "calendar.xml", CALENDAR);

        // The receiver is called directly with a file URI; the next line expects it to record a
        // start whose MOUNTED_PATH is the plain path of that URI.
        new MediaMountedMonitor().onReceive(mApplication,
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        assertEquals(card.getPath(), shadowOf(mApplication).peekNextStartedService().getStringExtra("MOUNTED_PATH"));
        runStartedService();

        waitFor(() -> !calendar.exists());
        assertEquals(2, rows(CalendarContract.Events.CONTENT_URI, null).size());
    }
}
