// Stand-in for the phone's contacts provider (authority com.android.contacts): raw_contacts and
// data, with the columns that the app uses; applyBatch and its back references are
// ContentProvider's own.
package stubs;

public class ContactsProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        // Raw contacts are never aggregated into contacts here, unlike the phone.
        return new String[] {
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1, data2, "
                        + "data3, data4, data5, data6, data7, data8, data9, data10, data15 BLOB)"};
    }
}
