// Stand-in for the phone's calendar provider (authority com.android.calendar): calendars, events
// and reminders, with the columns that the app uses.
package stubs;

import android.content.ContentValues;
import android.net.Uri;

public class CalendarProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        // The phone's events table has many more columns, such as dtend and eventEndTimezone; this
        // stub defines only these.
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, "
                        + "calendar_displayName TEXT, name TEXT, calendar_color INTEGER)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, "
                        + "eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER, duration TEXT, allDay INTEGER, "
                        + "hasAlarm INTEGER, rrule TEXT, lastDate INTEGER)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)"};
    }

    /** As on the phone, only a sync adapter that names its account in the URI may add a calendar. */
    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        if (table(aUri).equals("calendars") && !("true".equals(aUri.getQueryParameter("caller_is_syncadapter"))
                && aUri.getQueryParameter("account_name") != null && aUri.getQueryParameter("account_type") != null)) {
            throw new IllegalArgumentException("Only sync adapters may write using " + aUri);
        }
        return super.insert(aUri, aValues);
    }
}
