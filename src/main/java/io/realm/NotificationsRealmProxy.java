/*
 * Maps the Notifications model onto a Realm table named class_Notifications with 14 columns. The
 * overriding getters and setters read and write the bound row through column indices instead of
 * keeping values in the object. Static helpers either create the table (initTable) or check an
 * existing one against the expected names, types and nullability (validateTable). The
 * NotificationsColumnInfo that validateTable returns is what the constructor takes, so validation
 * must happen before proxies are built. Further helpers fill a new row from a JSONObject or a
 * streaming JsonReader, copy an outside object into a Realm, or copy a managed object out to a
 * plain Notifications.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.quasavia.app.pilot.db.Notifications;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the getters and setters of Notifications so that each value lives in a row of
 * class_Notifications. Each accessor calls realm.checkIfValid before touching the row, then
 * addresses the column by an index taken from columnInfo. The realm and row fields it uses are
 * inherited, since this class declares only columnInfo and FIELD_NAMES. Identity for equals and
 * hashCode comes from Realm path, table name and row index, not from field values.
 */
public class NotificationsRealmProxy extends Notifications
    implements RealmObjectProxy {

    /**
     * Holds the column index of each of the 14 fields, looked up by name once, so accessors can
     * address columns by number on every call instead of by name.
     */
    static final class NotificationsColumnInfo extends ColumnInfo {

        /**
         * All indices are final and set only in the constructor. If the table's columns were later
         * added, removed or reordered, a new NotificationsColumnInfo would be needed for the
         * accessors to reach the right columns.
         */
        public final long cmsRuleIdIndex;
        public final long urlIndex;
        public final long notificationIndex;
        public final long ruleTypeValueIndex;
        public final long isActiveIndex;
        public final long addedTimeIndex;
        public final long removalTimeIndex;
        public final long openedTimeIndex;
        public final long displayPolicyValueIndex;
        public final long priceIndex;
        public final long barcodeIndex;
        public final long stickerIndex;
        public final long itemNumberIndex;
        public final long notificationLongIndex;

        /**
         * Resolves each field name through getValidColumnIndex, passing the Realm path and the
         * class name along with the table. Each result is stored twice: in a typed field for the
         * accessors and in a name-to-index map. The 14 lookups run in the same order as
         * FIELD_NAMES and as the columns added in initTable.
         */
        NotificationsColumnInfo(String path, Table table) {
            // Initial capacity 14 matches the number of names put into the map below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(14);
            this.cmsRuleIdIndex = getValidColumnIndex(path, table, "Notifications", "cmsRuleId");
            indicesMap.put("cmsRuleId", this.cmsRuleIdIndex);
            this.urlIndex = getValidColumnIndex(path, table, "Notifications", "url");
            indicesMap.put("url", this.urlIndex);
            this.notificationIndex = getValidColumnIndex(path, table, "Notifications", "notification");
            indicesMap.put("notification", this.notificationIndex);
            this.ruleTypeValueIndex = getValidColumnIndex(path, table, "Notifications", "ruleTypeValue");
            indicesMap.put("ruleTypeValue", this.ruleTypeValueIndex);
            this.isActiveIndex = getValidColumnIndex(path, table, "Notifications", "isActive");
            indicesMap.put("isActive", this.isActiveIndex);
            this.addedTimeIndex = getValidColumnIndex(path, table, "Notifications", "addedTime");
            indicesMap.put("addedTime", this.addedTimeIndex);
            this.removalTimeIndex = getValidColumnIndex(path, table, "Notifications", "removalTime");
            indicesMap.put("removalTime", this.removalTimeIndex);
            this.openedTimeIndex = getValidColumnIndex(path, table, "Notifications", "openedTime");
            indicesMap.put("openedTime", this.openedTimeIndex);
            this.displayPolicyValueIndex = getValidColumnIndex(path, table, "Notifications", "displayPolicyValue");
            indicesMap.put("displayPolicyValue", this.displayPolicyValueIndex);
            this.priceIndex = getValidColumnIndex(path, table, "Notifications", "price");
            indicesMap.put("price", this.priceIndex);
            this.barcodeIndex = getValidColumnIndex(path, table, "Notifications", "barcode");
            indicesMap.put("barcode", this.barcodeIndex);
            this.stickerIndex = getValidColumnIndex(path, table, "Notifications", "sticker");
            indicesMap.put("sticker", this.stickerIndex);
            this.itemNumberIndex = getValidColumnIndex(path, table, "Notifications", "itemNumber");
            indicesMap.put("itemNumber", this.itemNumberIndex);
            this.notificationLongIndex = getValidColumnIndex(path, table, "Notifications", "notificationLong");
            indicesMap.put("notificationLong", this.notificationLongIndex);

            // Called only after every put, so the base class receives the full map of all 14 names
            // at once.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Column layout for this proxy's row, set once in the constructor and read by every accessor
     * to find its column.
     */
    private final NotificationsColumnInfo columnInfo;

    /**
     * Field names in column order, the same order in which initTable adds columns and
     * NotificationsColumnInfo resolves them. getFieldNames hands this list out directly.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("cmsRuleId");
        fieldNames.add("url");
        fieldNames.add("notification");
        fieldNames.add("ruleTypeValue");
        fieldNames.add("isActive");
        fieldNames.add("addedTime");
        fieldNames.add("removalTime");
        fieldNames.add("openedTime");
        fieldNames.add("displayPolicyValue");
        fieldNames.add("price");
        fieldNames.add("barcode");
        fieldNames.add("sticker");
        fieldNames.add("itemNumber");
        fieldNames.add("notificationLong");
        // The list is wrapped as unmodifiable and the local reference goes out of scope, so
        // callers of getFieldNames cannot alter the shared order.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The cast requires a NotificationsColumnInfo, such as the one validateTable returns. Any
     * other ColumnInfo subclass fails here with a ClassCastException before the proxy can be used.
     */
    NotificationsRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (NotificationsColumnInfo) columnInfo;
    }

    /**
     * The column stores a long, and the cast narrows it to int. Values written through
     * setCmsRuleId start as int and fit. A larger stored value would wrap, e.g. 2147483648 comes
     * back as -2147483648.
     */
    @Override
    @SuppressWarnings("cast")
    public int getCmsRuleId() {
        realm.checkIfValid();
        return (int) row.getLong(columnInfo.cmsRuleIdIndex);
    }

    /**
     * The int widens to long on the call. There is no null branch because the column is created
     * and validated as not nullable.
     */
    @Override
    public void setCmsRuleId(int value) {
        realm.checkIfValid();
        row.setLong(columnInfo.cmsRuleIdIndex, value);
    }

    /**
     * May return null, since url is created as a nullable string column and validateTable insists
     * that it stays nullable.
     */
    @Override
    @SuppressWarnings("cast")
    public String getUrl() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.urlIndex);
    }

    /**
     * Null goes to setNull and returns early, so setString is only reached with a non-null value.
     * The other string setters below follow the same pattern with their own column index.
     */
    @Override
    public void setUrl(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.urlIndex);
            return;
        }
        row.setString(columnInfo.urlIndex, (String) value);
    }

    /**
     * Reads the nullable notification column; a null cell comes back as null.
     */
    @Override
    @SuppressWarnings("cast")
    public String getNotification() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.notificationIndex);
    }

    /**
     * Same null-then-string pattern as setUrl, aimed at notificationIndex.
     */
    @Override
    public void setNotification(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.notificationIndex);
            return;
        }
        row.setString(columnInfo.notificationIndex, (String) value);
    }

    /**
     * ruleTypeValue is kept as a plain string column, nullable like the other strings.
     */
    @Override
    @SuppressWarnings("cast")
    public String getRuleTypeValue() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.ruleTypeValueIndex);
    }

    /**
     * Null clears the column through setNull; otherwise the string is stored as given.
     */
    @Override
    public void setRuleTypeValue(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.ruleTypeValueIndex);
            return;
        }
        row.setString(columnInfo.ruleTypeValueIndex, (String) value);
    }

    /**
     * Boolean column read without a null case, because validateTable rejects a nullable isActive
     * column.
     */
    @Override
    @SuppressWarnings("cast")
    public boolean isActive() {
        realm.checkIfValid();
        return (boolean) row.getBoolean(columnInfo.isActiveIndex);
    }

    /**
     * The setter is named setActive, not setIsActive. The JSON helpers and copy methods call it
     * under that name for the isActive key.
     */
    @Override
    public void setActive(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.isActiveIndex, value);
    }

    /**
     * Unlike cmsRuleId, the long from the INTEGER column is returned at full width, so no
     * narrowing takes place.
     */
    @Override
    @SuppressWarnings("cast")
    public long getAddedTime() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.addedTimeIndex);
    }

    /**
     * The column is not nullable, so every value, including 0, is stored as a number and null
     * cannot be stored.
     */
    @Override
    public void setAddedTime(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.addedTimeIndex, value);
    }

    /**
     * Same INTEGER column handling as addedTime, at removalTimeIndex.
     */
    @Override
    @SuppressWarnings("cast")
    public long getRemovalTime() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.removalTimeIndex);
    }

    @Override
    public void setRemovalTime(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.removalTimeIndex, value);
    }

    /**
     * Same INTEGER column handling as addedTime, at openedTimeIndex.
     */
    @Override
    @SuppressWarnings("cast")
    public long getOpenedTime() {
        realm.checkIfValid();
        return (long) row.getLong(columnInfo.openedTimeIndex);
    }

    @Override
    public void setOpenedTime(long value) {
        realm.checkIfValid();
        row.setLong(columnInfo.openedTimeIndex, value);
    }

    /**
     * Nullable string column, handled like url.
     */
    @Override
    @SuppressWarnings("cast")
    public String getDisplayPolicyValue() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.displayPolicyValueIndex);
    }

    @Override
    public void setDisplayPolicyValue(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.displayPolicyValueIndex);
            return;
        }
        row.setString(columnInfo.displayPolicyValueIndex, (String) value);
    }

    /**
     * price is stored as a string, not a number, so no numeric parsing or rounding happens on read
     * or write.
     */
    @Override
    @SuppressWarnings("cast")
    public String getPrice() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.priceIndex);
    }

    @Override
    public void setPrice(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.priceIndex);
            return;
        }
        row.setString(columnInfo.priceIndex, (String) value);
    }

    /**
     * barcode is held as text, so leading zeros or letters survive unchanged.
     */
    @Override
    @SuppressWarnings("cast")
    public String getBarcode() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.barcodeIndex);
    }

    /**
     * Null clears barcode through setNull, as in setUrl.
     */
    @Override
    public void setBarcode(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.barcodeIndex);
            return;
        }
        row.setString(columnInfo.barcodeIndex, (String) value);
    }

    /**
     * Nullable string column read at stickerIndex.
     */
    @Override
    @SuppressWarnings("cast")
    public String getSticker() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.stickerIndex);
    }

    /**
     * Same null-then-string pattern as setUrl, aimed at stickerIndex.
     */
    @Override
    public void setSticker(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.stickerIndex);
            return;
        }
        row.setString(columnInfo.stickerIndex, (String) value);
    }

    /**
     * itemNumber is stored as a string, not an integer, despite its name.
     */
    @Override
    @SuppressWarnings("cast")
    public String getItemNumber() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.itemNumberIndex);
    }

    /**
     * Null clears itemNumber through setNull; otherwise the string is stored as given.
     */
    @Override
    public void setItemNumber(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.itemNumberIndex);
            return;
        }
        row.setString(columnInfo.itemNumberIndex, (String) value);
    }

    /**
     * Last of the nine nullable string columns, read at notificationLongIndex.
     */
    @Override
    @SuppressWarnings("cast")
    public String getNotificationLong() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(columnInfo.notificationLongIndex);
    }

    /**
     * Same null-then-string pattern as setUrl, aimed at notificationLongIndex.
     */
    @Override
    public void setNotificationLong(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.notificationLongIndex);
            return;
        }
        row.setString(columnInfo.notificationLongIndex, (String) value);
    }

    /**
     * Creates class_Notifications with all 14 columns when it is absent and returns it. When the
     * table exists, it is returned as it stands, with no checking of its columns; that is
     * validateTable's job. The third addColumn argument sets nullability: true for the nine string
     * columns, and false for the int, the boolean and the three long columns. These match what
     * validateTable later demands.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        // The hasTable check decides whether columns are added. In this branch, getTable yields
        // the table that the columns go into, and without the check columns would be added to a
        // table that already has them.
        if (!transaction.hasTable("class_Notifications")) {
            Table table = transaction.getTable("class_Notifications");
            // Column order here must match FIELD_NAMES and the lookup order in
            // NotificationsColumnInfo.
            table.addColumn(RealmFieldType.INTEGER, "cmsRuleId", false);
            table.addColumn(RealmFieldType.STRING, "url", true);
            table.addColumn(RealmFieldType.STRING, "notification", true);
            table.addColumn(RealmFieldType.STRING, "ruleTypeValue", true);
            table.addColumn(RealmFieldType.BOOLEAN, "isActive", false);
            table.addColumn(RealmFieldType.INTEGER, "addedTime", false);
            table.addColumn(RealmFieldType.INTEGER, "removalTime", false);
            table.addColumn(RealmFieldType.INTEGER, "openedTime", false);
            table.addColumn(RealmFieldType.STRING, "displayPolicyValue", true);
            table.addColumn(RealmFieldType.STRING, "price", true);
            table.addColumn(RealmFieldType.STRING, "barcode", true);
            table.addColumn(RealmFieldType.STRING, "sticker", true);
            table.addColumn(RealmFieldType.STRING, "itemNumber", true);
            table.addColumn(RealmFieldType.STRING, "notificationLong", true);
            table.setPrimaryKey("");
            return table;
        }
        // An existing table is returned without adding or checking any columns.
        return transaction.getTable("class_Notifications");
    }

    /**
     * Checks an existing table step by step and throws RealmMigrationNeededException, carrying the
     * Realm path, at the first mismatch. The checks run in this order: table missing, column count
     * not 14, then for each field a missing name, a wrong type or wrong nullability. Only when all
     * of them pass does it return the NotificationsColumnInfo that the proxy constructor takes.
     */
    public static NotificationsColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Notifications")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Notifications class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Notifications");
        final long columnCount = table.getColumnCount();
        // The count must be exactly 14, so an extra column fails as well as a missing one. With 15
        // columns the message reads "expected 14 but was 15".
        if (columnCount != 14) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 14 but was " + columnCount);
        }
        // Builds a name-to-type map once, so each field check below is a map lookup.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the field checks because the nullability checks need column indices from
        // it.
        final NotificationsColumnInfo columnInfo = new NotificationsColumnInfo(transaction.getPath(), table);

        // Each field is checked in three steps: present by name, of the expected RealmFieldType,
        // and with the right nullability.
        if (!columnTypes.containsKey("cmsRuleId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'cmsRuleId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // Java int and long both map to INTEGER, so this check cannot tell an int column from a
        // long one. The narrowing to int happens in getCmsRuleId.
        if (columnTypes.get("cmsRuleId") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'cmsRuleId' in existing Realm file.");
        }
        // Primitive fields must not be nullable, because an int cannot hold null. A nullable
        // cmsRuleId column fails here.
        if (table.isColumnNullable(columnInfo.cmsRuleIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'cmsRuleId' does support null values in the existing Realm file. Use corresponding boxed type for field 'cmsRuleId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The url checks begin here: string fields must be present, of type STRING and nullable.
        if (!columnTypes.containsKey("url")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'url' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("url") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'url' in existing Realm file.");
        }
        // The nullability test is inverted for strings: the column must be nullable, as initTable
        // creates it. A non-nullable url column fails here.
        if (!table.isColumnNullable(columnInfo.urlIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'url' is required. Either set @Required to field 'url' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // notification follows the same three string checks as url.
        if (!columnTypes.containsKey("notification")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'notification' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("notification") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'notification' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.notificationIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'notification' is required. Either set @Required to field 'notification' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // ruleTypeValue follows the same three string checks as url.
        if (!columnTypes.containsKey("ruleTypeValue")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'ruleTypeValue' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("ruleTypeValue") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'ruleTypeValue' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.ruleTypeValueIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'ruleTypeValue' is required. Either set @Required to field 'ruleTypeValue' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // isActive must be BOOLEAN and not nullable, the same rule as for the int field.
        if (!columnTypes.containsKey("isActive")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'isActive' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isActive") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'isActive' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.isActiveIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'isActive' does support null values in the existing Realm file. Use corresponding boxed type for field 'isActive' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The three long fields addedTime, removalTime and openedTime follow the cmsRuleId rules:
        // INTEGER and not nullable.
        if (!columnTypes.containsKey("addedTime")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'addedTime' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("addedTime") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'addedTime' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.addedTimeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'addedTime' does support null values in the existing Realm file. Use corresponding boxed type for field 'addedTime' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // removalTime is checked like addedTime.
        if (!columnTypes.containsKey("removalTime")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'removalTime' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("removalTime") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'removalTime' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.removalTimeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'removalTime' does support null values in the existing Realm file. Use corresponding boxed type for field 'removalTime' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // openedTime is checked like addedTime.
        if (!columnTypes.containsKey("openedTime")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'openedTime' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("openedTime") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'openedTime' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.openedTimeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'openedTime' does support null values in the existing Realm file. Use corresponding boxed type for field 'openedTime' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // The remaining six fields, starting with displayPolicyValue, are strings and use the url
        // rules: STRING and nullable.
        if (!columnTypes.containsKey("displayPolicyValue")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'displayPolicyValue' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("displayPolicyValue") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'displayPolicyValue' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.displayPolicyValueIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'displayPolicyValue' is required. Either set @Required to field 'displayPolicyValue' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // price must be a nullable STRING column, not a numeric one.
        if (!columnTypes.containsKey("price")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'price' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("price") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'price' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.priceIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'price' is required. Either set @Required to field 'price' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // barcode is checked with the same string rules.
        if (!columnTypes.containsKey("barcode")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'barcode' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("barcode") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'barcode' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.barcodeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'barcode' is required. Either set @Required to field 'barcode' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // sticker is checked with the same string rules.
        if (!columnTypes.containsKey("sticker")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sticker' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sticker") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'sticker' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.stickerIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sticker' is required. Either set @Required to field 'sticker' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // itemNumber must be STRING, so an integer column under that name fails the type check.
        if (!columnTypes.containsKey("itemNumber")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'itemNumber' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("itemNumber") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'itemNumber' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.itemNumberIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'itemNumber' is required. Either set @Required to field 'itemNumber' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // Last field checked. A failure here still means that every earlier field passed.
        if (!columnTypes.containsKey("notificationLong")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'notificationLong' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("notificationLong") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'notificationLong' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.notificationLongIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'notificationLong' is required. Either set @Required to field 'notificationLong' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // Reached only when all 14 fields have passed every check.
        return columnInfo;
    }

    /**
     * Same literal that initTable and validateTable use: the class name with a class_ prefix.
     */
    public static String getTableName() {
        return "class_Notifications";
    }

    /**
     * Returns the shared unmodifiable list, not a copy.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Creates a new row through realm.createObject, then walks the 14 keys in column order. A key
     * absent from the JSON leaves that column at whatever the new row starts with. A key present
     * with JSON null sets null on a string field and throws IllegalArgumentException on an int,
     * boolean or long field. Values are written through the proxy's setters, so each write lands
     * in the row.
     */
    @SuppressWarnings("cast")
    public static Notifications createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Notifications obj = realm.createObject(Notifications.class);
        // has() and isNull() separate an absent key, which is left alone, from an explicit null,
        // which is an error for this non-nullable field.
        if (json.has("cmsRuleId")) {
            if (json.isNull("cmsRuleId")) {
                throw new IllegalArgumentException("Trying to set non-nullable field cmsRuleId to null.");
            } else {
                // org.json's getInt also accepts a numeric string, so "42" stores 42.
                obj.setCmsRuleId((int) json.getInt("cmsRuleId"));
            }
        }
        // String keys accept an explicit null and store it through setUrl(null).
        if (json.has("url")) {
            if (json.isNull("url")) {
                obj.setUrl(null);
            } else {
                // getString turns a non-string value into its text, e.g. a JSON number 42 becomes
                // "42".
                obj.setUrl((String) json.getString("url"));
            }
        }
        if (json.has("notification")) {
            if (json.isNull("notification")) {
                obj.setNotification(null);
            } else {
                obj.setNotification((String) json.getString("notification"));
            }
        }
        if (json.has("ruleTypeValue")) {
            if (json.isNull("ruleTypeValue")) {
                obj.setRuleTypeValue(null);
            } else {
                obj.setRuleTypeValue((String) json.getString("ruleTypeValue"));
            }
        }
        // Boolean fields do not accept null, the same as cmsRuleId.
        if (json.has("isActive")) {
            if (json.isNull("isActive")) {
                throw new IllegalArgumentException("Trying to set non-nullable field isActive to null.");
            } else {
                obj.setActive((boolean) json.getBoolean("isActive"));
            }
        }
        if (json.has("addedTime")) {
            if (json.isNull("addedTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field addedTime to null.");
            } else {
                // getLong reads the value as a 64-bit number; null was rejected just above.
                obj.setAddedTime((long) json.getLong("addedTime"));
            }
        }
        if (json.has("removalTime")) {
            if (json.isNull("removalTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field removalTime to null.");
            } else {
                obj.setRemovalTime((long) json.getLong("removalTime"));
            }
        }
        if (json.has("openedTime")) {
            if (json.isNull("openedTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field openedTime to null.");
            } else {
                obj.setOpenedTime((long) json.getLong("openedTime"));
            }
        }
        // From here on all keys are strings and follow the url handling.
        if (json.has("displayPolicyValue")) {
            if (json.isNull("displayPolicyValue")) {
                obj.setDisplayPolicyValue(null);
            } else {
                obj.setDisplayPolicyValue((String) json.getString("displayPolicyValue"));
            }
        }
        if (json.has("price")) {
            if (json.isNull("price")) {
                obj.setPrice(null);
            } else {
                obj.setPrice((String) json.getString("price"));
            }
        }
        if (json.has("barcode")) {
            if (json.isNull("barcode")) {
                obj.setBarcode(null);
            } else {
                obj.setBarcode((String) json.getString("barcode"));
            }
        }
        if (json.has("sticker")) {
            if (json.isNull("sticker")) {
                obj.setSticker(null);
            } else {
                obj.setSticker((String) json.getString("sticker"));
            }
        }
        if (json.has("itemNumber")) {
            if (json.isNull("itemNumber")) {
                obj.setItemNumber(null);
            } else {
                obj.setItemNumber((String) json.getString("itemNumber"));
            }
        }
        // Last of the string keys. Keys outside these 14 are ignored, because only these names are
        // asked for.
        if (json.has("notificationLong")) {
            if (json.isNull("notificationLong")) {
                obj.setNotificationLong(null);
            } else {
                obj.setNotificationLong((String) json.getString("notificationLong"));
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object token by token from reader, which must be positioned at the object's
     * opening brace. Each name is matched against the 14 fields and its value is consumed in that
     * branch. String fields accept null, while int, boolean and long fields throw
     * IllegalArgumentException on null. Unknown names are skipped, and endObject leaves the reader
     * just past the closing brace.
     */
    @SuppressWarnings("cast")
    public static Notifications createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Notifications obj = realm.createObject(Notifications.class);
        // beginObject consumes the opening brace and fails if the next token is not an object.
        reader.beginObject();
        while (reader.hasNext()) {
            // Each branch must consume exactly one value after nextName; otherwise the next
            // nextName call would find a value instead of a name.
            String name = reader.nextName();
            if (name.equals("cmsRuleId")) {
                // peek looks at the value without consuming it, so the null token still has to be
                // taken off with skipValue.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    // skipValue runs before the throw, so the null token is consumed even though
                    // the field rejects it.
                    throw new IllegalArgumentException("Trying to set non-nullable field cmsRuleId to null.");
                } else {
                    // JsonReader.nextInt throws NumberFormatException for a value such as 1.5 that
                    // is not an exact int.
                    obj.setCmsRuleId((int) reader.nextInt());
                }
            } else if (name.equals("url")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setUrl(null);
                } else {
                    // nextString also returns a number token as text, e.g. 42 becomes "42".
                    obj.setUrl((String) reader.nextString());
                }
            } else if (name.equals("notification")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setNotification(null);
                } else {
                    obj.setNotification((String) reader.nextString());
                }
            } else if (name.equals("ruleTypeValue")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setRuleTypeValue(null);
                } else {
                    obj.setRuleTypeValue((String) reader.nextString());
                }
            } else if (name.equals("isActive")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field isActive to null.");
                } else {
                    // nextBoolean reads only a JSON boolean token.
                    obj.setActive((boolean) reader.nextBoolean());
                }
            } else if (name.equals("addedTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field addedTime to null.");
                } else {
                    // nextLong reads the full 64-bit value; null was rejected just above.
                    obj.setAddedTime((long) reader.nextLong());
                }
            } else if (name.equals("removalTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field removalTime to null.");
                } else {
                    obj.setRemovalTime((long) reader.nextLong());
                }
            } else if (name.equals("openedTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field openedTime to null.");
                } else {
                    obj.setOpenedTime((long) reader.nextLong());
                }
            } else if (name.equals("displayPolicyValue")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setDisplayPolicyValue(null);
                } else {
                    obj.setDisplayPolicyValue((String) reader.nextString());
                }
            } else if (name.equals("price")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setPrice(null);
                } else {
                    obj.setPrice((String) reader.nextString());
                }
            } else if (name.equals("barcode")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setBarcode(null);
                } else {
                    obj.setBarcode((String) reader.nextString());
                }
            } else if (name.equals("sticker")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setSticker(null);
                } else {
                    obj.setSticker((String) reader.nextString());
                }
            } else if (name.equals("itemNumber")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setItemNumber(null);
                } else {
                    obj.setItemNumber((String) reader.nextString());
                }
            } else if (name.equals("notificationLong")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    obj.setNotificationLong(null);
                } else {
                    obj.setNotificationLong((String) reader.nextString());
                }
            } else {
                // skipValue consumes the whole value, including nested objects or arrays, so an
                // unrecognised key does not derail the loop.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, so the caller can go on reading, e.g. the next element of an
        // array.
        reader.endObject();
        return obj;
    }

    /**
     * An object already managed by a Realm with the same path is returned unchanged, with no copy.
     * Anything else, including a standalone object whose realm is null, is copied into realm. The
     * comparison is by path string only.
     */
    public static Notifications copyOrUpdate(Realm realm, Notifications object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Creates a new row and copies all 14 values across through the source's getters and the new
     * proxy's setters. The source is registered in cache, mapped to its new proxy, before any
     * field is copied. The cast assumes that createObject returns a RealmObjectProxy.
     */
    public static Notifications copy(Realm realm, Notifications newObject, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        Notifications realmObject = realm.createObject(Notifications.class);
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Reading from newObject goes through whatever getters its class has: plain fields for a
        // standalone Notifications, or row reads for a proxy from another Realm.
        realmObject.setCmsRuleId(newObject.getCmsRuleId());
        realmObject.setUrl(newObject.getUrl());
        realmObject.setNotification(newObject.getNotification());
        realmObject.setRuleTypeValue(newObject.getRuleTypeValue());
        realmObject.setActive(newObject.isActive());
        realmObject.setAddedTime(newObject.getAddedTime());
        realmObject.setRemovalTime(newObject.getRemovalTime());
        realmObject.setOpenedTime(newObject.getOpenedTime());
        realmObject.setDisplayPolicyValue(newObject.getDisplayPolicyValue());
        realmObject.setPrice(newObject.getPrice());
        realmObject.setBarcode(newObject.getBarcode());
        realmObject.setSticker(newObject.getSticker());
        realmObject.setItemNumber(newObject.getItemNumber());
        realmObject.setNotificationLong(newObject.getNotificationLong());
        return realmObject;
    }

    /**
     * Produces a plain, unmanaged Notifications holding the values of realmObject. Returns null
     * when realmObject is null or currentDepth is past maxDepth; e.g. with maxDepth 0 it copies at
     * depth 0 but returns null at depth 1. The cache, keyed by the managed object, keeps each copy
     * with the smallest depth at which it was reached, so one object reached by several paths
     * yields one copy.
     */
    public static Notifications createDetachedCopy(Notifications realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        Notifications standaloneObject;
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cached entry is read back as CacheData of Notifications, matching what the else
        // branch below stores.
        CacheData<Notifications> cachedObject = (CacheData) cache.get(realmObject);
        if (cachedObject != null) {
            // A copy made at the same or a shallower depth is reused as is. For example, if it was
            // first copied at depth 1 and is now reached at depth 2, then 2 >= 1 and the cached
            // copy returns without refilling.
            if (currentDepth >= cachedObject.minDepth) {
                return (Notifications) cachedObject.object;
            }
            // This branch runs when the object is reached at a shallower depth than before, e.g.
            // first at 3 and now at 1. The same instance is refilled and minDepth drops to 1, so
            // later visits at depth 1 or more reuse it.
            standaloneObject = (Notifications) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            // A plain Notifications, not a proxy, so the setters below are Notifications' own and
            // not this class's row-backed overrides.
            standaloneObject = new Notifications();
            // Registered in the cache before the fields are set, with currentDepth as its
            // minDepth.
            cache.put(realmObject, new CacheData(currentDepth, standaloneObject));
        }
        // All 14 fields are plain values with no links, so no recursion takes place. currentDepth
        // and maxDepth matter only for the cache and the null cutoff.
        standaloneObject.setCmsRuleId(realmObject.getCmsRuleId());
        standaloneObject.setUrl(realmObject.getUrl());
        standaloneObject.setNotification(realmObject.getNotification());
        standaloneObject.setRuleTypeValue(realmObject.getRuleTypeValue());
        standaloneObject.setActive(realmObject.isActive());
        standaloneObject.setAddedTime(realmObject.getAddedTime());
        standaloneObject.setRemovalTime(realmObject.getRemovalTime());
        standaloneObject.setOpenedTime(realmObject.getOpenedTime());
        standaloneObject.setDisplayPolicyValue(realmObject.getDisplayPolicyValue());
        standaloneObject.setPrice(realmObject.getPrice());
        standaloneObject.setBarcode(realmObject.getBarcode());
        standaloneObject.setSticker(realmObject.getSticker());
        standaloneObject.setItemNumber(realmObject.getItemNumber());
        standaloneObject.setNotificationLong(realmObject.getNotificationLong());
        return standaloneObject;
    }

    /**
     * Builds a readable dump only for a valid object; an invalid one gives "Invalid object"
     * without touching the row. Fields appear in column order, each as {name:value}, joined by
     * commas inside "Notifications = [" and "]". For example: "Notifications =
     * [{cmsRuleId:5},{url:null},...]".
     */
    @Override
    public String toString() {
        // isValid is checked first because every getter below goes through realm.checkIfValid and
        // row reads.
        if (!isValid()) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Notifications = [");
        stringBuilder.append("{cmsRuleId:");
        stringBuilder.append(getCmsRuleId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{url:");
        // A null string is printed as the word null rather than left empty.
        stringBuilder.append(getUrl() != null ? getUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{notification:");
        stringBuilder.append(getNotification() != null ? getNotification() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{ruleTypeValue:");
        stringBuilder.append(getRuleTypeValue() != null ? getRuleTypeValue() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isActive:");
        stringBuilder.append(isActive());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{addedTime:");
        stringBuilder.append(getAddedTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{removalTime:");
        stringBuilder.append(getRemovalTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{openedTime:");
        stringBuilder.append(getOpenedTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{displayPolicyValue:");
        stringBuilder.append(getDisplayPolicyValue() != null ? getDisplayPolicyValue() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{price:");
        stringBuilder.append(getPrice() != null ? getPrice() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{barcode:");
        stringBuilder.append(getBarcode() != null ? getBarcode() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sticker:");
        stringBuilder.append(getSticker() != null ? getSticker() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{itemNumber:");
        stringBuilder.append(getItemNumber() != null ? getItemNumber() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{notificationLong:");
        stringBuilder.append(getNotificationLong() != null ? getNotificationLong() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Hashes the row's identity, not its contents: Realm path, table name and row index, combined
     * with the usual 17 and 31 scheme. Two proxies of the same row therefore hash alike, and
     * changing a field does not change the hash.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits by XOR of its high and low halves. For index 5 the
        // high half is 0, so 5 is added.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they share class, Realm path, table name and row index. Field
     * values are not compared, which keeps equals in line with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a plain Notifications never equals a proxy,
        // even with the same values.
        if (o == null || getClass() != o.getClass()) return false;

        NotificationsRealmProxy aNotifications = (NotificationsRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aNotifications.realm.getPath();
        // Null-tolerant comparison: two null paths count as equal, while one null and one non-null
        // path do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aNotifications.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Once Realm and table match, the row index alone settles which row is meant.
        if (row.getIndex() != aNotifications.row.getIndex()) return false;

        return true;
    }

}
