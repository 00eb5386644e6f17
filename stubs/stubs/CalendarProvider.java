// Stand-in for the phone's calendar provider (authority com.android.calendar): calendars, events
// and reminders, with the columns that the app uses.
package stubs;

public class CalendarProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, "
                        + "name TEXT, calendar_color INTEGER)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, "
                        + "eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER, duration TEXT, allDay INTEGER, "
                        + "hasAlarm INTEGER, rrule TEXT, lastDate INTEGER)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)"};
    }
}
