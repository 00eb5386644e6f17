package com.welnefen.android.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads events by nesting depth: the root is level 1, each event element is level
 * 2, and its fields are level 3. Ending a level-2 element writes one event, plus its reminders, to
 * the phone calendar.
 */
public class CalendarXmlParser extends DefaultHandler {

	private static final String TAG = "CalendarXmlParser";

	// Constants
	// Calendar appointment variables
	public static final String CALENDAR_ENTRY_ALARM = "alarm";
	public static final String CALENDAR_ENTRY_TITLE = "title";
	public static final String CALENDAR_ENTRY_LOCATION = "location";
	public static final String CALENDAR_ENTRY_DESCRIPTION = "description";
	public static final String CALENDAR_ENTRY_START_DATE = "start_date";
	public static final String CALENDAR_ENTRY_END_DATE = "end_date";
	public static final String CALENDAR_ENTRY_TIME_ZONE = "time_zone";
	public static final String CALENDAR_ENTRY_ALL_DAY = "all_day";
	public static final String CALENDAR_ENTRY_URL = "url";
	public static final String CALENDAR_ENTRY_FREQUENCY = "frequency";
	public static final String CALENDAR_ENTRY_FREQUENCY_ONCE = "once";
	public static final String CALENDAR_ENTRY_FREQUENCY_YEARLY = "YEARLY";
	public static final String CALENDAR_ENTRY_FREQUENCY_MONTHLY = "MONTHLY";
	public static final String CALENDAR_ENTRY_FREQUENCY_WEEKLY = "WEEKLY";
	public static final String CALENDAR_ENTRY_FREQUENCY_DAILY = "DAILY";
	public static final String CALENDAR_ENTRY_INTERVAL = "interval";
	public static final String CALENDAR_ENTRY_REPEAT_END_DATE = "repeat_end_date";

	public static final String XML_TRUE = "true";
	public static final String XML_FALSE = "false";

	// Variables used when parsing the XML
	private int mXmlLevel;
	private String mLevel3Text;
	boolean mInElement;

	// Calendar appointment parsing results
	String mTitle;
	String mLocation;
	String mDescription;
	String mStartDate;
	String mEndDate;
	String mTimeZone;
	boolean mAllDay;
	String mUrl;
	String mFrequency;
	String mInterval; // "1" for example, and not:
						// "FREQ=YEARLY;INTERVAL=1;WKST=MO"
	String mRepeatEndDate;
	ArrayList<String> mAlarms;

	// Calendar
	int mCalendarId;

	private Context mContext;

	CalendarXmlParser(Context aContext) {
		super();

		// The constructor assumes that XML file not is started yet

		mXmlLevel = 0;
		mInElement = false;

		mContext = aContext;

		findDefaultCalender();
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	/*
	 * Find an existing Calendar id in the phone, or create a calendar if none
	 * exists. Results are stored in member variable mCalendarId
	 */
	void findDefaultCalender() {
		// Default calendar as fallback
		mCalendarId = 1;

		Cursor cur = null;
		try {
			// Try to get/create a calendar to attach the appointment to
			ContentResolver cr = mContext.getContentResolver();
			Uri uriCalendars = null;
			// API 14 and later use CalendarContract. Older versions use raw content URIs, whose
			// authority changes at API 8.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				uriCalendars = CalendarContract.Calendars.CONTENT_URI;
				String[] projection = new String[] { CalendarContract.Calendars._ID, // 0
						CalendarContract.Calendars.ACCOUNT_NAME, // 1
						CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 2
						CalendarContract.Calendars.NAME, // 3
						CalendarContract.Calendars.CALENDAR_COLOR // 4
				};
				cur = cr.query(uriCalendars, projection, // Which columns to
															// return
						null, // Return all rows
						null, // Selection args (none)
						null); // Sort order
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					uriCalendars = Uri.parse("content://com.android.calendar/calendars");
				} else {
					uriCalendars = Uri.parse("content://calendar/calendars");
				}
				String[] projection = new String[] { "_ID" };
				cur = cr.query(uriCalendars, projection, null, null, null);
			}

			if (cur != null) {
				int columnId = 0;
				if (cur.getCount() == 0) {
					// No calendar found
					ContentValues newCalendarValues = new ContentValues();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						newCalendarValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "iPhone");
						newCalendarValues.put(CalendarContract.Calendars.NAME, "iPhone");
						// Only a sync adapter may add a calendar: this one is a local calendar of its own
						// account.
						newCalendarValues.put(CalendarContract.Calendars.ACCOUNT_NAME, "iPhone");
						newCalendarValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
						uriCalendars = uriCalendars.buildUpon()
								.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
								.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "iPhone")
								.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
								.build();
					} else {
						newCalendarValues.put("calendar_displayName", "iPhone");
						newCalendarValues.put("name", "iPhone");
					}

					Uri uriAddedCalendar = cr.insert(uriCalendars, newCalendarValues);
					if (uriAddedCalendar != null) {
						String calendarId = uriAddedCalendar.getLastPathSegment();
						// The created calendar's id is the last path segment of the returned URI.
						mCalendarId = Integer.parseInt(calendarId);
					}
				} else {
					// When calendars exist, the first row returned is used.
					if (cur.moveToNext()) {
						// A calendar was found
						if (cur.getCount() != 0) {
							columnId = cur.getColumnIndexOrThrow("_ID");
							mCalendarId = cur.getInt(columnId);
						}
					}
				}
			}
		} catch (Exception e) {
			// Something went wrong with calendar handling
			// Parsing of appointment might succeed, even if adding of calendar
			// event later fails/not is attempted
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Element names match case-insensitively. Unknown names change nothing.
	 */
	void handleCalendarElement(String aElementName) {
		try {
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_TITLE)) {
				mTitle = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_LOCATION)) {
				mLocation = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_DESCRIPTION)) {
				mDescription = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_START_DATE)) {
				mStartDate = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_END_DATE)) {
				mEndDate = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_TIME_ZONE)) {
				mTimeZone = mLevel3Text;
			}
			// Only the text "true", in any case, sets all-day. Anything else leaves the false set
			// at the level-2 start.
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_ALL_DAY) && mLevel3Text.compareToIgnoreCase(XML_TRUE) == 0) {
				mAllDay = true;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_URL)) {
				mUrl = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_FREQUENCY)) {
				mFrequency = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_INTERVAL)) {
				mInterval = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_REPEAT_END_DATE)) {
				mRepeatEndDate = mLevel3Text;
			}
			if (aElementName.equalsIgnoreCase(CALENDAR_ENTRY_ALARM)) {
				// Every alarm element adds one reminder, so an event can have several.
				mAlarms.add(mLevel3Text);
			}
		} catch (Exception e) {
			// Just continue without this calendar element
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mXmlLevel++;

		if (mXmlLevel == 3) {
			// Level-3 text can arrive in several characters() calls, so it is reset here and
			// appended at each call.
			mLevel3Text = new String("");
		}

		if (mXmlLevel == 2) {
			// Initialize new calendar event field values

			mTitle = "";
			mEndDate = "";
			mStartDate = "";
			mLocation = "";
			mDescription = "";
			mTimeZone = "";
			mAllDay = false;
			mUrl = "";
			mFrequency = "";
			mInterval = "";
			mRepeatEndDate = "";
			// A new list for each event. An alarm element at level 3 before any level-2 start
			// meets a null list, and that error is swallowed.
			mAlarms =  new ArrayList<String>();
		}

		mInElement = true;
	}

	@Override
	public void endElement(String aUri, String localName, String qName) {
		try {
			if (mXmlLevel == 3) {
				handleCalendarElement(localName);
			}

			if (mXmlLevel == 2) {
				// At the end of each calendar event add it to the
				// phone database

				// Calculate start date
				long startTime = 0;
				try {
					// Seconds to milliseconds. An empty or non-numeric value leaves 0.
					startTime = Long.valueOf(mStartDate).longValue() * 1000;
				} catch (Exception e) {
				}
				long endTime = 0;
				try {
					endTime = Long.valueOf(mEndDate).longValue() * 1000;
				} catch (Exception e) {
				}

				Cursor cur = null;
				try {
					// Duration
					long duration = (endTime - startTime) / 1000;
					String durationStr = "P" + Long.toString(duration) + "S";

					// Prepare recurrence
					String rrule = null;
					long lastDate = 0;
					// Every given frequency except "once" (any case) builds a rule, e.g. WEEKLY with
					// interval 2 gives "FREQ=WEEKLY;INTERVAL=2", and WEEKLY alone "FREQ=WEEKLY".
					if (!mFrequency.isEmpty() && mFrequency.compareToIgnoreCase(CALENDAR_ENTRY_FREQUENCY_ONCE) != 0) {
						rrule = "FREQ=" + mFrequency + (mInterval.isEmpty() ? "" : ";INTERVAL=" + mInterval);
						if (mRepeatEndDate.isEmpty() != true) {
							try {
								lastDate = Long.valueOf(mRepeatEndDate).longValue() * 1000;
								java.util.Date dtUTC = new java.util.Date(lastDate);
								// The date part is taken in UTC, like the midnight-UTC time
								// appended to it.
								SimpleDateFormat fmtDate = new SimpleDateFormat("yyyyMMdd");
								fmtDate.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
								rrule += ";UNTIL=" + fmtDate.format(dtUTC) + "T000000Z;WKST=MO";
							} catch (Exception e) {
							}
						}
					}
	
					// Store in phone
					ContentResolver cr = mContext.getContentResolver();
					ContentValues values = new ContentValues();
	
					// Make sure to not create duplicate appointments
					String[] selectionArgs = { mTitle, Long.toString(startTime) };
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						final String selection = CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=?";
						cur = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, selection, selectionArgs, null);
					} else {
						Uri eventsUri = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							eventsUri = Uri.parse("content://com.android.calendar/events");
						} else {
							eventsUri = Uri.parse("content://calendar/events");
						}
						final String selection = "title=? AND dtstart=?";
						cur = mContext.getContentResolver().query(eventsUri, null, selection, selectionArgs, null);
					}
	
					// Nothing is inserted when the query returns a null cursor.
					if (cur != null && cur.getCount() == 0) {

						Uri uri = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							values.put(CalendarContract.Events.DTSTART, Long.valueOf(startTime));
							values.put(CalendarContract.Events.TITLE, mTitle);
							values.put(CalendarContract.Events.DURATION, durationStr);
							values.put(CalendarContract.Events.DESCRIPTION, mDescription);
							values.put(CalendarContract.Events.CALENDAR_ID, Integer.valueOf(mCalendarId));
							values.put(CalendarContract.Events.EVENT_TIMEZONE, mTimeZone);
							values.put(CalendarContract.Events.EVENT_LOCATION, mLocation);
							if (mAlarms.size() != 0) {
								// Set if event has alarms
								// Note that there is no way to propagate the frequency of the alarms to the phone
								values.put(CalendarContract.Events.HAS_ALARM, Boolean.valueOf(true));
							}
							if (mAllDay == true) {
								values.put(CalendarContract.Events.ALL_DAY, "1");
							}
							if (rrule != null) {
								values.put(CalendarContract.Events.RRULE, rrule);
								// lastDate stays 0 when there is no repeat end date or it failed
								// to parse, and is then stored as null.
								if (lastDate == 0) {
									values.putNull(CalendarContract.Events.LAST_DATE);
								} else {
									values.put(CalendarContract.Events.LAST_DATE, lastDate);
								}
							}
	
							uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
						} else {
							// 2.3 method
	
							values.put("calendar_id", Integer.valueOf(mCalendarId));
							values.put("title", mTitle);
							values.put("description", mDescription);
							values.put("eventLocation", mLocation);
							values.put("dtstart", Long.valueOf(startTime));
							values.put("duration", durationStr);
	
							// allDay is an integer at 2.3
							if (mAllDay == true) {
								values.put("allDay", Integer.valueOf(1));
							}
	
							// Convert iPhone recurrence to 2.3 field
							if (rrule != null) {
								values.put("rrule", rrule);
								if (lastDate == 0) {
									values.putNull("lastDate");
								} else {
									values.put("lastDate", Long.valueOf(lastDate));
								}
							}
	
							values.put("visibility", Integer.valueOf(0));
							values.put("transparency", Integer.valueOf(1)); // Set
																					// to
																					// FREE
	
							if (mAlarms.size() != 0) {
								// Note that there is no way to propagate the frequency of the alarms to the phone
								values.put("hasAlarm", Integer.valueOf(1)); // Set to 1 if if event has alarm.
							} else {
								values.put("hasAlarm", Integer.valueOf(0));
							}
	
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								uri = Uri.parse("content://com.android.calendar/events");
							} else {
								uri = Uri.parse("content://calendar/events");
							}
							uri = cr.insert(uri, values);
						}
	
						// The new event id is the last path segment of the URI returned by the
						// insert.
						String uriString = uri.getLastPathSegment();
						// Add alarms
						Uri remindersUri = null;
						try {
							final int eventId = Integer.parseInt(uriString);
							for (String alarm : mAlarms) {
								int iosTimeBefore = Integer.parseInt(alarm);
								// Convert iOS timeBefore in seconds to android minutes
								int timeBefore = (0-iosTimeBefore)/60;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									ContentValues alarmValues = new ContentValues();
									alarmValues.put(CalendarContract.Reminders.METHOD, Integer.valueOf(CalendarContract.Reminders.METHOD_ALERT));
									alarmValues.put(CalendarContract.Reminders.EVENT_ID, Integer.valueOf(eventId));
									alarmValues.put(CalendarContract.Reminders.MINUTES, Integer.valueOf(timeBefore));
									cr.insert(CalendarContract.Reminders.CONTENT_URI, alarmValues);
								} else {
									// 2.3 method
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
										remindersUri = Uri.parse("content://com.android.calendar/reminders");
									} else {
										remindersUri = Uri.parse("content://calendar/reminders");
									}
	
									ContentValues alarmValues = new ContentValues();
									alarmValues.put("event_id", Integer.valueOf(eventId));
									alarmValues.put("method", Integer.valueOf(CalendarContract.Reminders.METHOD_ALERT));
									alarmValues.put("minutes", Integer.valueOf(timeBefore));
									cr.insert(remindersUri, alarmValues);
								}
							}
						} catch (Exception e) {
							// Exception when parsing event id and in reminders handling
						}
					}
				} catch (Exception e) {
					// Skip this event if storing it in the phone fails
				} finally {
					if (cur != null) {
						cur.close();
					}
				}
			}
		} catch (Exception e) {
			// Just continue with next if exception occurs
		}
		// The decrement sits outside the try blocks so the depth stays in step with startElement
		// even when storing an event throws. The level checks above therefore see the ending
		// element's own level.
		mXmlLevel--;
		mInElement = false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Only text inside a level-3 element is kept. Text at other depths, or after a nested
		// element closes, is dropped.
		if (mInElement == true) {
			if (mXmlLevel == 3) {
				mLevel3Text = mLevel3Text + new String(ch, start, length);
			}
		}
	}
}
