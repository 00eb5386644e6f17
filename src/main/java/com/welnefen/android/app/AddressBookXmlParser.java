/*
 * Reads a contacts XML document through SAX callbacks and inserts each contact into the Android
 * contacts provider. startElement and endElement track nesting depth. Opening a depth-2 element
 * starts a per-contact operation list with a raw-contact insert, depth-3 elements supply
 * attributes and text, and depth-4 children become type/value pairs. Closing a depth-3 element
 * makes handlePersonElement turn the collected values into data-row inserts that refer back to the
 * raw contact. Closing the contact adds the name row, queries the provider for a matching name or
 * organization, and applies the batch only when none is found.
 */
package com.welnefen.android.app;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AddressBookXmlParser extends DefaultHandler {

	// XML depths:
	// root 1
	// contact 2
	// first_name,last_name,phone... 3 (attributes: type=... value=...)
	// sub-elements such as street, city... 4
	private static final String TAG = "TestBackupRestore";
	private Context mContext;
	/**
	 * Current element depth. startElement increments it before acting and endElement decrements it
	 * after acting, so both see the depth of the element being opened or closed.
	 */
	private int mXmlLevel = 0;
	/**
	 * Accumulated text of the current depth-3 element. It is reset to empty when a depth-3 or
	 * depth-4 element opens, so a depth-3 element with children ends with empty text.
	 */
	private String mLevel3Text;
	private String mLevel4Text;
	/**
	 * The type and value attributes of the current depth-3 element, or null when the attribute is
	 * absent.
	 */
	private String mLevel3Type;
	private String mLevel3Value;

	// for level 4 pairs:
	private class MultiValuePair {
		String mType;
		String mValue;
	};
	/**
	 * Children collected for the current depth-3 element. The list is cleared when each depth-3
	 * element opens and is read by the address branch when it closes.
	 */
	private ArrayList<MultiValuePair> mLevel4MultiValues = new ArrayList<MultiValuePair>();

	AddressBookXmlParser(Context aContext) {
		mContext = aContext;
	}

	/**
	 * True between an element's start and the next start or end event. characters ignores text
	 * outside that span, including text that follows a closed child.
	 */
	boolean mInElement = false;
	/**
	 * Contact fields reset at each depth-2 start. The names feed the name row and the duplicate
	 * query, and the organization feeds the fallback query.
	 */
	private String mFirstName;
	private String mMiddleName;
	private String mLastName;
	private String mBirthday;
	private byte[] mPhotoData;
	private String mOrganization;

	/**
	 * Inserts built for the contact being parsed. Element 0 is the raw-contact insert added when
	 * the contact opens.
	 */
	ArrayList<ContentProviderOperation> mTempInsertContactsOperations;
	/**
	 * Batch handed to applyBatch. It is filled from the temporary list only when no duplicate is
	 * found and is cleared after each apply, so it is normally empty when a contact opens.
	 */
	ArrayList<ContentProviderOperation> mContactsOperations = new ArrayList<ContentProviderOperation>();
	/**
	 * Batch position of the contact's raw-contact insert, taken from mContactsOperations.size()
	 * when the contact starts. Each data row uses it as a back reference, so its RAW_CONTACT_ID
	 * becomes the new raw contact's id when applyBatch runs.
	 */
	int mPersonOperationIndex = 0;

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	/**
	 * Called when a depth-3 element closes. It matches the element name case-insensitively and
	 * appends at most one data-row insert; name elements are only stored, for the row built when
	 * the contact closes. Any exception, such as a null type attribute reaching equalsIgnoreCase,
	 * is swallowed, so that element adds no row.
	 */
	void handlePersonElement(String aElementName) {
		try {

			if (aElementName.equalsIgnoreCase("first_name")) {
				mFirstName = mLevel3Text;
			}

			if (aElementName.equalsIgnoreCase("middle_name")) {
				mMiddleName = mLevel3Text;
			}

			if (aElementName.equalsIgnoreCase("last_name")) {
				mLastName = mLevel3Text;
			}

			if (aElementName.equalsIgnoreCase("birthday")) {
				mBirthday = mLevel3Text;
				
				// Delete "time" info:
				long birthdayMillis = 0;
				// The text is read as seconds since the epoch, so "86400" becomes 86400000 ms. If
				// the text is not a number, the value stays 0 and the epoch date is formatted.
				try {
					birthdayMillis = Long.valueOf(mBirthday) * 1000;
				} catch (Exception e) {

				}
				Date birthdayDate = new Date(birthdayMillis);
				try {
					// Formatting only year, month and day drops the time of day. The date is taken
					// in the default time zone, so 86400 seconds gives "1970-01-02" in UTC.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					mBirthday = dateFormat.format(birthdayDate);
				} catch (Exception e) {
					
				}
				
				mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
						Event.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredName.DATA1, mBirthday)
						.withValue(CommonDataKinds.StructuredName.DATA2, Event.TYPE_BIRTHDAY).build());

			}

			if (aElementName.equalsIgnoreCase("organization")) {
				mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
						Organization.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Organization.DATA, mLevel3Text).build());
				mOrganization = mLevel3Text;

			}

			if (aElementName.equalsIgnoreCase("photo")) {
				try {
					// If the text is not valid Base64, the decode throws, the catch swallows it
					// and no photo row is added.
					mPhotoData = Base64.decode(mLevel3Text, Base64.DEFAULT);
					mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
							ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
							mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
							mPhotoData).build());

				} catch (Exception e) {
				}
			}

			if (aElementName.equalsIgnoreCase("phone")) {

				// Type attributes other than home, work, main and mobile fall back to TYPE_OTHER.
				// The number comes from the value attribute, not the element text.
				int androidPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

				if (mLevel3Type.equalsIgnoreCase("home")) {
					androidPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				} else if (mLevel3Type.equalsIgnoreCase("work")) {
					androidPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				} else if (mLevel3Type.equalsIgnoreCase("main")) {
					androidPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
				} else if (mLevel3Type.equalsIgnoreCase("mobile")) {
					androidPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				}

				mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						mLevel3Value).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, androidPhoneType).build());
			}

			if (aElementName.equalsIgnoreCase("address")) {

				// Address parts come from the depth-4 children collected since this element
				// opened. A repeated child name keeps its last value, country_code and unknown
				// names are ignored, and missing parts stay null.
				Iterator<MultiValuePair> i = mLevel4MultiValues.iterator();

				int androidAddressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;

				if (mLevel3Type.equalsIgnoreCase("home")) {
					androidAddressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
				} else if (mLevel3Type.equalsIgnoreCase("work")) {
					androidAddressType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
				}

				String addressCountry = null;
				String addressStreet = null;
				String addressPostcode = null;
				String addressCity = null;
				String addressState = null;

				while (i.hasNext()) {
					MultiValuePair pair = i.next();

					String type = pair.mType;
					String value = pair.mValue;
					if (type.equalsIgnoreCase("country")) {
						addressCountry = value;
					} else if (type.equalsIgnoreCase("street")) {
						addressStreet = value;
					} else if (type.equalsIgnoreCase("zip")) {
						addressPostcode = value;
					} else if (type.equalsIgnoreCase("city")) {
						addressCity = value;
					} else if (type.equalsIgnoreCase("country_code")) {

					} else if (type.equalsIgnoreCase("state")) {
						addressState = value;
					}

				}

				// The type is given several times with the same number; each later call sets the
				// same key again, leaving one value.
				mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addressCountry).withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE, androidAddressType).withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.STREET, addressStreet).withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE, androidAddressType).withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.CITY, addressCity).withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE, androidAddressType).withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addressPostcode).withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE, androidAddressType).withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.REGION, addressState).withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE, androidAddressType).build());

			}

			if (aElementName.equalsIgnoreCase("url")) {

			}

			if (aElementName.equalsIgnoreCase("email")) {

				int androidEmailType = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;

				if (mLevel3Type.equalsIgnoreCase("home")) {
					androidEmailType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
				} else if (mLevel3Type.equalsIgnoreCase("work")) {
					androidEmailType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
				} else if (mLevel3Type.equalsIgnoreCase("mobile")) {
					androidEmailType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
				}

				// Like the phone number, the email address is taken from the value attribute.
				mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
						mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
						mLevel3Value).withValue(ContactsContract.CommonDataKinds.Email.TYPE, androidEmailType).build());

			}
		} catch (Exception e) {
		}

	} //handlePersonElement


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		// The increment comes first, so the checks below compare the depth of the element now
		// opening: the root is 1 and a contact is 2.
		mXmlLevel++;

		// Level 3
		if (mXmlLevel == 3) {
			// characters appends to this text, so it must start empty for each element.
			mLevel3Text = new String("");

			// Set params, in case not set by attributes.
			mLevel3Type = null;
			mLevel3Value = null;

			mLevel4MultiValues.clear();
			try {
				// Attributes are looked up with an empty namespace URI; when one is absent,
				// getValue returns null and the field stays null.
				mLevel3Type = attributes.getValue("", "type");
			} catch (Exception e) {

			}

			try {
				mLevel3Value = attributes.getValue("", "value");
			} catch (Exception e) {

			}
		}

		// Level 4
		if (mXmlLevel == 4) {
			// Text collected so far for the parent is discarded, and the child's own text goes
			// into mLevel4Text.
			mLevel3Text = new String("");
			mLevel4Text = new String("");
		}

		if (mXmlLevel == 2) {

			// Get operation list index for this person:
			mPersonOperationIndex = mContactsOperations.size();
			// The raw contact is inserted with a null account type and name; this insert sits at
			// mPersonOperationIndex once it is copied into the batch.
			mTempInsertContactsOperations = new ArrayList<ContentProviderOperation>();
			mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
					ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(
					ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

			// Clearing these per contact keeps a previous contact's values out of this one's name
			// row and duplicate query.
			mFirstName = null;
			mMiddleName = null;
			mLastName = null;
			mOrganization = null;
			mPhotoData = null;
			mBirthday = null;

		}

		mInElement = true;
	}

	/**
	 * Runs while mXmlLevel still holds the closing element's depth. A depth-2 close finishes the
	 * contact, adding a name row even when every name part is null; a depth-3 close turns the
	 * element into a row; and a depth-4 close records a pair.
	 */
	@Override
	public void endElement(String uri, final String localName, final String qName) {

		// Step 1: if end only of contact:
		if (mXmlLevel == 2) {
			// This is done when all data for contact is ready. Write all the data to contacts database:

			// Add name entries to the contact operations array.
			mTempInsertContactsOperations.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
					mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, mFirstName).withValue(CommonDataKinds.StructuredName.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredName.MIDDLE_NAME,
					mMiddleName).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
					mPersonOperationIndex).withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, mLastName).build());


			// First check out if we already have same item (first, middle and last name) - don't duplicate fields
			String nameWhereClause = Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "' AND " + StructuredName.GIVEN_NAME;

			// Each name part becomes either IS NULL or an equality against the escaped text. First
			// "Ann", no middle and last "Lee" give GIVEN_NAME ='Ann' AND MIDDLE_NAME IS NULL AND
			// FAMILY_NAME ='Lee', so only rows with exactly that combination match.
			if (mFirstName == null) {
				nameWhereClause += " IS NULL AND ";
			} else
				nameWhereClause += " =" + DatabaseUtils.sqlEscapeString(mFirstName) + " AND ";

			nameWhereClause = nameWhereClause + CommonDataKinds.StructuredName.MIDDLE_NAME;
			if (mMiddleName == null)
				nameWhereClause += " IS NULL AND ";
			else
				nameWhereClause += " =" + DatabaseUtils.sqlEscapeString(mMiddleName) + " AND ";

			nameWhereClause = nameWhereClause + CommonDataKinds.StructuredName.FAMILY_NAME;
			if (mLastName == null)
				nameWhereClause += " IS NULL";
			else
				nameWhereClause += " =" + DatabaseUtils.sqlEscapeString(mLastName);

			// The organization match is built the same way, with IS NULL when no organization was
			// read.
			String organizationWhereClause = "mimetype='" + Organization.CONTENT_ITEM_TYPE + "' AND " + Organization.DATA;
			if (mOrganization == null) {
				organizationWhereClause += " IS NULL";
			} else {
				organizationWhereClause += " =" + DatabaseUtils.sqlEscapeString(mOrganization);
			}


			try {
				Cursor cur = null;
				boolean entryFound = false;
				// Names take priority: the organization query runs only when all three name parts
				// are null, and with neither present the contact is inserted without any query.
				if (mLastName != null || mMiddleName != null || mFirstName != null) {
					cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, nameWhereClause, null, null);
					// Any matching row counts as an existing contact, so the whole contact,
					// including phones and addresses, is skipped.
					if (cur.getCount() != 0) {
						entryFound = true;
					}
					cur.close();
				} else if (mOrganization != null) {
					// Compare with organization name.
					cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, organizationWhereClause, null, null);
					cur.getColumnNames();
					// The loop sets the flag on the first row and keeps it; a cursor with no rows
					// leaves it false.
					while (cur.moveToNext()) {
						if (cur.getCount() != 0) {
							entryFound = true;
						}
					}
					cur.close();
				} else {
					// No name or organization... add always phones at least
					entryFound = false;
				}

				// An exception from a query, such as a null cursor, goes to the outer catch, so
				// the contact is neither copied into the batch nor inserted.
				if (!entryFound) {
					Iterator<ContentProviderOperation> j = mTempInsertContactsOperations.iterator();
					while (j.hasNext()) {
						ContentProviderOperation operation = j.next();
						mContactsOperations.add(operation);
					}

					// Save the contact:
					try {
						// RemoteException and OperationApplicationException are printed, and the
						// batch is still cleared below, so a failed contact is not applied again
						// with the next one.
						mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, mContactsOperations);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}

					mContactsOperations.clear();
				}

			} catch (Exception e) {
			}


		}

		// Level 3:
		if (mXmlLevel == 3) {
			// localName is the name that handlePersonElement compares against first_name, phone
			// and the other element names.
			handlePersonElement(localName);

		}

		// Level 4
		if (mXmlLevel == 4) {
			// Only the child's name and text are kept; its attributes are not read.
			MultiValuePair pair = new MultiValuePair();
			// Set values for pair:
			pair.mType = localName;
			pair.mValue = mLevel4Text;
			mLevel4MultiValues.add(pair);
		}

		// The decrement comes last so the checks above see the closing element's depth. Clearing
		// mInElement drops text after this end tag until the next start tag.
		mXmlLevel--;
		mInElement = false;
	} //endElement

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may split one text node across several calls, so the chunks are appended. Text at
		// depths 1 and 2 is not kept.
		if (mInElement) {

			// Text may arrive in several chunks; append them.
			if (mXmlLevel == 3) {
				mLevel3Text += new String(ch, start, length);
			}

			if (mXmlLevel == 4) {
				mLevel4Text += new String(ch, start, length);
			}

		}
	}

}
