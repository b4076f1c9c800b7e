/*
 * Maps the Favorite model onto a Realm table named class_Favorite with thirteen columns: an int, a
 * boolean and two longs stored non-nullable, and nine Strings stored nullable. initTable creates
 * the table when it is absent. validateTable checks an existing table column by column and returns
 * a FavoriteColumnInfo, which the proxy constructor keeps and every getter and setter uses as
 * column indices into the bound row. The static helpers fill a fresh managed Favorite from a
 * JSONObject, a JsonReader stream or another Favorite, or copy a managed one into a plain Favorite
 * limited by depth; equals and hashCode treat two proxies as one when they share Realm path, table
 * and row index.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.quasavia.app.pilot.db.Favorite;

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
 * Each accessor goes through the inherited realm and row fields, so a proxy can only be read or
 * written once both point at a Realm and a row of class_Favorite.
 */
public class FavoriteRealmProxy extends Favorite
    implements RealmObjectProxy {

    /**
     * Holds the column index of each of the thirteen fields for one opened Realm file. Indices are
     * looked up by column name, so the accessors do not depend on the physical column order in the
     * file.
     */
    static final class FavoriteColumnInfo extends ColumnInfo {
        public final long cmsRuleIdIndex;
        public final long urlIndex;
        public final long notificationIndex;
        public final long ruleTypeValueIndex;
        public final long isActiveIndex;
        public final long expiredTimeIndex;
        public final long removalTimeIndex;
        public final long displayPolicyValueIndex;
        public final long priceIndex;
        public final long barcodeIndex;
        public final long stickerIndex;
        public final long itemNumberIndex;
        public final long notificationLongIndex;

        /**
         * Each index is looked up by column name, with the file path and class name passed along.
         * It is then stored twice: in a typed final field read by the accessors, and in a
         * name-keyed map handed to setIndicesMap.
         */
        FavoriteColumnInfo(String path, Table table) {
            // The initial capacity matches the thirteen names put below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(13);
            this.cmsRuleIdIndex = getValidColumnIndex(path, table, "Favorite", "cmsRuleId");
            indicesMap.put("cmsRuleId", this.cmsRuleIdIndex);
            this.urlIndex = getValidColumnIndex(path, table, "Favorite", "url");
            indicesMap.put("url", this.urlIndex);
            this.notificationIndex = getValidColumnIndex(path, table, "Favorite", "notification");
            indicesMap.put("notification", this.notificationIndex);
            this.ruleTypeValueIndex = getValidColumnIndex(path, table, "Favorite", "ruleTypeValue");
            indicesMap.put("ruleTypeValue", this.ruleTypeValueIndex);
            this.isActiveIndex = getValidColumnIndex(path, table, "Favorite", "isActive");
            indicesMap.put("isActive", this.isActiveIndex);
            this.expiredTimeIndex = getValidColumnIndex(path, table, "Favorite", "expiredTime");
            indicesMap.put("expiredTime", this.expiredTimeIndex);
            this.removalTimeIndex = getValidColumnIndex(path, table, "Favorite", "removalTime");
            indicesMap.put("removalTime", this.removalTimeIndex);
            this.displayPolicyValueIndex = getValidColumnIndex(path, table, "Favorite", "displayPolicyValue");
            indicesMap.put("displayPolicyValue", this.displayPolicyValueIndex);
            this.priceIndex = getValidColumnIndex(path, table, "Favorite", "price");
            indicesMap.put("price", this.priceIndex);
            this.barcodeIndex = getValidColumnIndex(path, table, "Favorite", "barcode");
            indicesMap.put("barcode", this.barcodeIndex);
            this.stickerIndex = getValidColumnIndex(path, table, "Favorite", "sticker");
            indicesMap.put("sticker", this.stickerIndex);
            this.itemNumberIndex = getValidColumnIndex(path, table, "Favorite", "itemNumber");
            indicesMap.put("itemNumber", this.itemNumberIndex);
            this.notificationLongIndex = getValidColumnIndex(path, table, "Favorite", "notificationLong");
            indicesMap.put("notificationLong", this.notificationLongIndex);

            // Called only after all thirteen lookups, so the map it receives is complete.
            setIndicesMap(indicesMap);
        }
    }

    /**
     * Set once in the constructor and only read afterwards; it supplies the column index for every
     * getter and setter below.
     */
    private final FavoriteColumnInfo columnInfo;
    /**
     * Names are in the same order as the columns added by initTable. The list is wrapped
     * unmodifiable so callers of getFieldNames share it without being able to change it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("cmsRuleId");
        fieldNames.add("url");
        fieldNames.add("notification");
        fieldNames.add("ruleTypeValue");
        fieldNames.add("isActive");
        fieldNames.add("expiredTime");
        fieldNames.add("removalTime");
        fieldNames.add("displayPolicyValue");
        fieldNames.add("price");
        fieldNames.add("barcode");
        fieldNames.add("sticker");
        fieldNames.add("itemNumber");
        fieldNames.add("notificationLong");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The argument must be a FavoriteColumnInfo, such as the one returned by validateTable; any
     * other ColumnInfo subtype fails here with a ClassCastException.
     */
    FavoriteRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (FavoriteColumnInfo) columnInfo;
    }

    @Override
    @SuppressWarnings("cast")
    public int getCmsRuleId() {
        // Every accessor in this class calls realm.checkIfValid before touching row, so a failing
        // check stops the read or write before any column is accessed.
        realm.checkIfValid();
        // The column stores a 64-bit long and the cast keeps only the low 32 bits, so a stored
        // 4294967297 would read back as 1. Values written through setCmsRuleId always fit.
        return (int) row.getLong(columnInfo.cmsRuleIdIndex);
    }

    @Override
    public void setCmsRuleId(int value) {
        realm.checkIfValid();
        // The int widens to long with its sign kept, so -1 is stored as -1L and reads back as -1.
        row.setLong(columnInfo.cmsRuleIdIndex, value);
    }

    @Override
    public String getUrl() {
        realm.checkIfValid();
        // A null written by setUrl is stored as a column null; the toString and copy paths below
        // pass it on as a Java null.
        return row.getString(columnInfo.urlIndex);
    }

    @Override
    public void setUrl(String value) {
        realm.checkIfValid();
        // Null is written with setNull, which this column accepts because initTable creates every
        // String column nullable and validateTable rejects a file where one is not.
        if (value == null) {
            row.setNull(columnInfo.urlIndex);
        } else {
            row.setString(columnInfo.urlIndex, (String) value);
        }
    }

    @Override
    public String getNotification() {
        realm.checkIfValid();
        return row.getString(columnInfo.notificationIndex);
    }

    @Override
    public void setNotification(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.notificationIndex);
        } else {
            row.setString(columnInfo.notificationIndex, (String) value);
        }
    }

    @Override
    public String getRuleTypeValue() {
        realm.checkIfValid();
        return row.getString(columnInfo.ruleTypeValueIndex);
    }

    @Override
    public void setRuleTypeValue(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.ruleTypeValueIndex);
        } else {
            row.setString(columnInfo.ruleTypeValueIndex, (String) value);
        }
    }

    @Override
    public boolean isActive() {
        realm.checkIfValid();
        // The Java accessors are named isActive and setActive, while the column keeps the name
        // "isActive"; the JSON readers and copy methods below map between the two.
        return row.getBoolean(columnInfo.isActiveIndex);
    }

    @Override
    public void setActive(boolean value) {
        realm.checkIfValid();
        row.setBoolean(columnInfo.isActiveIndex, value);
    }

    @Override
    @SuppressWarnings("cast")
    public long getExpiredTime() {
        realm.checkIfValid();
        // The cast changes nothing, since both the column and the return type are long.
        return (long) row.getLong(columnInfo.expiredTimeIndex);
    }

    @Override
    public void setExpiredTime(long value) {
        realm.checkIfValid();
        // Stored unchanged; unlike cmsRuleId, the full 64-bit range round-trips.
        row.setLong(columnInfo.expiredTimeIndex, value);
    }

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

    @Override
    public String getDisplayPolicyValue() {
        realm.checkIfValid();
        return row.getString(columnInfo.displayPolicyValueIndex);
    }

    @Override
    public void setDisplayPolicyValue(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.displayPolicyValueIndex);
        } else {
            row.setString(columnInfo.displayPolicyValueIndex, (String) value);
        }
    }

    @Override
    public String getPrice() {
        realm.checkIfValid();
        return row.getString(columnInfo.priceIndex);
    }

    @Override
    public void setPrice(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.priceIndex);
        } else {
            row.setString(columnInfo.priceIndex, (String) value);
        }
    }

    @Override
    public String getBarcode() {
        realm.checkIfValid();
        return row.getString(columnInfo.barcodeIndex);
    }

    @Override
    public void setBarcode(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.barcodeIndex);
        } else {
            row.setString(columnInfo.barcodeIndex, (String) value);
        }
    }

    @Override
    public String getSticker() {
        realm.checkIfValid();
        return row.getString(columnInfo.stickerIndex);
    }

    @Override
    public void setSticker(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.stickerIndex);
        } else {
            row.setString(columnInfo.stickerIndex, (String) value);
        }
    }

    @Override
    public String getItemNumber() {
        realm.checkIfValid();
        return row.getString(columnInfo.itemNumberIndex);
    }

    @Override
    public void setItemNumber(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.itemNumberIndex);
        } else {
            row.setString(columnInfo.itemNumberIndex, (String) value);
        }
    }

    @Override
    public String getNotificationLong() {
        realm.checkIfValid();
        return row.getString(columnInfo.notificationLongIndex);
    }

    @Override
    public void setNotificationLong(String value) {
        realm.checkIfValid();
        if (value == null) {
            row.setNull(columnInfo.notificationLongIndex);
        } else {
            row.setString(columnInfo.notificationLongIndex, (String) value);
        }
    }

    /**
     * Creates class_Favorite with its columns only when the transaction has no such table. An
     * existing table is returned untouched, so its shape is checked only by validateTable. Column
     * names and types here must agree with FIELD_NAMES, FavoriteColumnInfo and validateTable, or a
     * freshly created file would fail its own validation.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Favorite")) {
            // Reached only after hasTable returned false, so this call yields a new empty table
            // that the addColumn calls below give its shape.
            Table table = transaction.getTable("class_Favorite");
            // The third argument is nullability: false for the int, boolean and long columns that
            // back Java primitives, and true for every String column.
            table.addColumn(RealmFieldType.INTEGER, "cmsRuleId", false);
            table.addColumn(RealmFieldType.STRING, "url", true);
            table.addColumn(RealmFieldType.STRING, "notification", true);
            table.addColumn(RealmFieldType.STRING, "ruleTypeValue", true);
            table.addColumn(RealmFieldType.BOOLEAN, "isActive", false);
            table.addColumn(RealmFieldType.INTEGER, "expiredTime", false);
            table.addColumn(RealmFieldType.INTEGER, "removalTime", false);
            table.addColumn(RealmFieldType.STRING, "displayPolicyValue", true);
            table.addColumn(RealmFieldType.STRING, "price", true);
            table.addColumn(RealmFieldType.STRING, "barcode", true);
            table.addColumn(RealmFieldType.STRING, "sticker", true);
            table.addColumn(RealmFieldType.STRING, "itemNumber", true);
            table.addColumn(RealmFieldType.STRING, "notificationLong", true);
            // An empty name means the table has no primary key
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_Favorite");
    }

    /**
     * Throws RealmMigrationNeededException at the first mismatch. The checks run in this order:
     * table present, exactly 13 columns, then for each field in FIELD_NAMES order its presence,
     * type and nullability. On success it returns the index holder that the proxy constructor
     * expects.
     */
    public static FavoriteColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Favorite")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Favorite class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Favorite");
        // An extra column fails as surely as a missing one. A file with 14 columns is rejected
        // here even if all thirteen expected ones are correct.
        if (table.getColumnCount() != 13) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 13 but was " + table.getColumnCount());
        }
        // Builds a name-to-type map over column positions 0 to 12. The field checks below query
        // this map rather than the table.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < 13; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Built before the field checks because the nullability tests below need each column's
        // index.
        final FavoriteColumnInfo columnInfo = new FavoriteColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("cmsRuleId")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'cmsRuleId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("cmsRuleId") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'cmsRuleId' in existing Realm file.");
        }
        // For the int, boolean and long fields, the column must not accept null, since a Java
        // primitive cannot hold it. The String checks below require the opposite.
        if (table.isColumnNullable(columnInfo.cmsRuleIdIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'cmsRuleId' does support null values in the existing Realm file. Use corresponding boxed type for field 'cmsRuleId' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("url")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'url' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("url") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'url' in existing Realm file.");
        }
        // String columns must be nullable. A non-nullable String column is rejected here even if
        // every stored value is present.
        if (!table.isColumnNullable(columnInfo.urlIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'url' is required. Either set @Required to field 'url' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("notification")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'notification' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("notification") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'notification' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.notificationIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'notification' is required. Either set @Required to field 'notification' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("ruleTypeValue")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'ruleTypeValue' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("ruleTypeValue") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'ruleTypeValue' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.ruleTypeValueIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'ruleTypeValue' is required. Either set @Required to field 'ruleTypeValue' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("isActive")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'isActive' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isActive") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'boolean' for field 'isActive' in existing Realm file.");
        }
        // Same non-nullable rule as cmsRuleId, applied to the boolean column.
        if (table.isColumnNullable(columnInfo.isActiveIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'isActive' does support null values in the existing Realm file. Use corresponding boxed type for field 'isActive' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("expiredTime")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'expiredTime' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("expiredTime") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'expiredTime' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.expiredTimeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'expiredTime' does support null values in the existing Realm file. Use corresponding boxed type for field 'expiredTime' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("removalTime")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'removalTime' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("removalTime") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'removalTime' in existing Realm file.");
        }
        // Both long time columns go through the same three checks: present, INTEGER and not
        // nullable.
        if (table.isColumnNullable(columnInfo.removalTimeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'removalTime' does support null values in the existing Realm file. Use corresponding boxed type for field 'removalTime' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        if (!columnTypes.containsKey("displayPolicyValue")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'displayPolicyValue' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("displayPolicyValue") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'displayPolicyValue' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.displayPolicyValueIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'displayPolicyValue' is required. Either set @Required to field 'displayPolicyValue' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("price")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'price' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("price") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'price' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.priceIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'price' is required. Either set @Required to field 'price' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("barcode")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'barcode' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("barcode") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'barcode' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.barcodeIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'barcode' is required. Either set @Required to field 'barcode' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("sticker")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sticker' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sticker") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'sticker' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.stickerIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'sticker' is required. Either set @Required to field 'sticker' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("itemNumber")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'itemNumber' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("itemNumber") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'itemNumber' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.itemNumberIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'itemNumber' is required. Either set @Required to field 'itemNumber' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        if (!columnTypes.containsKey("notificationLong")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'notificationLong' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("notificationLong") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'notificationLong' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.notificationLongIndex)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field 'notificationLong' is required. Either set @Required to field 'notificationLong' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }
        // Reaching this return means name, type and nullability matched for all thirteen fields,
        // so every index in columnInfo refers to a column of the expected shape.
        return columnInfo;
    }

    /**
     * Must stay equal to the literal used in initTable and validateTable, since all three refer to
     * the same table.
     */
    public static String getTableName() {
        return "class_Favorite";
    }

    /**
     * Returns the shared unmodifiable list, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    @SuppressWarnings("cast")
    public static Favorite createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Creates a new managed Favorite first, then sets only the keys that json contains. Absent
        // keys leave their column as createObject left it.
        Favorite obj = realm.createObject(Favorite.class);
        // A JSON null on this primitive field throws IllegalArgumentException. The row from
        // createObject and any fields set before this key stay as they are, because this method
        // does not undo them.
        if (json.has("cmsRuleId")) {
            if (json.isNull("cmsRuleId")) {
                throw new IllegalArgumentException("Trying to set non-nullable field cmsRuleId to null.");
            } else {
                // getInt uses org.json coercion, so a numeric string such as "42" is accepted as
                // 42. A value that cannot be read as a number throws JSONException.
                obj.setCmsRuleId((int) json.getInt("cmsRuleId"));
            }
        }
        if (json.has("url")) {
            if (json.isNull("url")) {
                // An explicit JSON null clears the column. This differs from an absent key, which
                // leaves the column alone.
                obj.setUrl(null);
            } else {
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
        if (json.has("isActive")) {
            if (json.isNull("isActive")) {
                throw new IllegalArgumentException("Trying to set non-nullable field isActive to null.");
            } else {
                // getBoolean also takes the strings "true" and "false", ignoring case; any other
                // value throws JSONException.
                obj.setActive((boolean) json.getBoolean("isActive"));
            }
        }
        if (json.has("expiredTime")) {
            if (json.isNull("expiredTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field expiredTime to null.");
            } else {
                // Long fields are read with getLong, so a value beyond int range such as
                // 4102444800000 is kept without truncation.
                obj.setExpiredTime((long) json.getLong("expiredTime"));
            }
        }
        if (json.has("removalTime")) {
            if (json.isNull("removalTime")) {
                throw new IllegalArgumentException("Trying to set non-nullable field removalTime to null.");
            } else {
                obj.setRemovalTime((long) json.getLong("removalTime"));
            }
        }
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
        if (json.has("notificationLong")) {
            if (json.isNull("notificationLong")) {
                obj.setNotificationLong(null);
            } else {
                obj.setNotificationLong((String) json.getString("notificationLong"));
            }
        }
        return obj;
    }

    @SuppressWarnings("cast")
    public static Favorite createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Consumes exactly one JSON object from the reader: beginObject, one pass over its names,
        // then endObject, leaving the reader just past the closing brace for the caller.
        Favorite obj = realm.createObject(Favorite.class);
        reader.beginObject();
        while (reader.hasNext()) {
            // Names are matched exactly and case-sensitively. If a name appears twice, the later
            // value wins, because each match simply calls the setter again.
            String name = reader.nextName();
            if (name.equals("cmsRuleId")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before throwing, so the reader sits past the
                    // value. The object is still open and the created row remains.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field cmsRuleId to null.");
                } else {
                    // nextInt throws NumberFormatException for a number that does not fit an int
                    // or has a fraction, for example 3000000000 or 1.5.
                    obj.setCmsRuleId((int) reader.nextInt());
                }
            } else if (name.equals("url")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    // The null is consumed with skipValue first; otherwise the next nextName call
                    // would find a value token instead of a name.
                    obj.setUrl(null);
                } else {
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
                    obj.setActive((boolean) reader.nextBoolean());
                }
            } else if (name.equals("expiredTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field expiredTime to null.");
                } else {
                    // nextLong accepts the full 64-bit range, matching the non-nullable INTEGER
                    // column.
                    obj.setExpiredTime((long) reader.nextLong());
                }
            } else if (name.equals("removalTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field removalTime to null.");
                } else {
                    obj.setRemovalTime((long) reader.nextLong());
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
                // For an unknown name, the whole value is skipped, including any nested object or
                // array, so the loop stays aligned on the next name.
                reader.skipValue();
            }
        }
        // Valid only once every name has been consumed, which holds here because the loop exits
        // only when hasNext is false.
        reader.endObject();
        return obj;
    }

    /**
     * An object already managed by a Realm with the same file path is returned unchanged. Anything
     * else, including a Favorite whose realm field is null, is copied into a new row by copy, and
     * update and cache are passed on to it.
     */
    public static Favorite copyOrUpdate(Realm realm, Favorite object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Compares path strings only, so two Realm instances opened on the same file count as the
        // same Realm here.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    public static Favorite copy(Realm realm, Favorite newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // Adds a fresh row on every call, so copying the same source twice yields two separate
        // rows.
        Favorite realmObject = realm.createObject(Favorite.class);
        // The source is mapped to the target before any field is set, so lookups in cache during
        // the copy already find the target.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        // Values move one field at a time through the source's getters and this row's setters.
        // Null Strings stay null through the setNull branch, and the int, boolean and longs keep
        // their exact values.
        realmObject.setCmsRuleId(newObject.getCmsRuleId());
        realmObject.setUrl(newObject.getUrl());
        realmObject.setNotification(newObject.getNotification());
        realmObject.setRuleTypeValue(newObject.getRuleTypeValue());
        realmObject.setActive(newObject.isActive());
        realmObject.setExpiredTime(newObject.getExpiredTime());
        realmObject.setRemovalTime(newObject.getRemovalTime());
        realmObject.setDisplayPolicyValue(newObject.getDisplayPolicyValue());
        realmObject.setPrice(newObject.getPrice());
        realmObject.setBarcode(newObject.getBarcode());
        realmObject.setSticker(newObject.getSticker());
        realmObject.setItemNumber(newObject.getItemNumber());
        realmObject.setNotificationLong(newObject.getNotificationLong());
        return realmObject;
    }

    public static Favorite createDetachedCopy(Favorite realmObject, int currentDepth, int maxDepth, Map<RealmObject, CacheData<RealmObject>> cache) {
        // Returns null when the source is null or the depth budget is spent. For example, with
        // maxDepth 0, a call at depth 0 is copied and a call at depth 1 returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<Favorite> cachedObject = (CacheData) cache.get(realmObject);
        Favorite standaloneObject;
        if (cachedObject != null) {
            // A copy first made at the same or a shallower depth is reused as is: cached at
            // minDepth 2 and reached at depth 3, the cached object is returned. Reached instead at
            // depth 1, the code lowers minDepth to 1 and refills that same instance, so callers
            // holding it keep one object.
            if (currentDepth >= cachedObject.minDepth) {
                return cachedObject.object;
            } else {
                standaloneObject = (Favorite) cachedObject.object;
                cachedObject.minDepth = currentDepth;
            }
        } else {
            standaloneObject = new Favorite();
            // New copies are cached with the depth at which they were first reached, which the
            // minDepth test above compares against on later visits.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        }
        // All thirteen fields are read through the proxy getters at this moment, so each read
        // passes the realm.checkIfValid guard.
        standaloneObject.setCmsRuleId(realmObject.getCmsRuleId());
        standaloneObject.setUrl(realmObject.getUrl());
        standaloneObject.setNotification(realmObject.getNotification());
        standaloneObject.setRuleTypeValue(realmObject.getRuleTypeValue());
        standaloneObject.setActive(realmObject.isActive());
        standaloneObject.setExpiredTime(realmObject.getExpiredTime());
        standaloneObject.setRemovalTime(realmObject.getRemovalTime());
        standaloneObject.setDisplayPolicyValue(realmObject.getDisplayPolicyValue());
        standaloneObject.setPrice(realmObject.getPrice());
        standaloneObject.setBarcode(realmObject.getBarcode());
        standaloneObject.setSticker(realmObject.getSticker());
        standaloneObject.setItemNumber(realmObject.getItemNumber());
        standaloneObject.setNotificationLong(realmObject.getNotificationLong());
        return standaloneObject;
    }

    @Override
    public String toString() {
        // An invalid object returns a fixed string without touching its row, since the getters
        // below would otherwise go through checkIfValid and the row.
        if (!isValid()) { return "Invalid object"; }
        // Produces text like Favorite = [{cmsRuleId:5},{url:null},...,{notificationLong:null}].
        // Each String getter is called twice when its value is non-null, once for the test and
        // once to append.
        StringBuilder stringBuilder = new StringBuilder("Favorite = [");
        stringBuilder.append("{cmsRuleId:");
        stringBuilder.append(getCmsRuleId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{url:");
        // A null String is written as the four letters null, the same text StringBuilder would
        // produce for a null reference.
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
        stringBuilder.append("{expiredTime:");
        stringBuilder.append(getExpiredTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{removalTime:");
        stringBuilder.append(getRemovalTime());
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

    @Override
    public int hashCode() {
        // Identity-based: the hash combines file path, table name and row index, not field values,
        // so setting a field leaves it unchanged while a different row gives a different input.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Standard 17 and 31 mixing. If both names are null and the row index is 0, the result is
        // 31 * (31 * (31 * 17)) = 506447.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into 32 bits: index 5 contributes 5, while 4294967297 (2^32 + 1)
        // becomes 4294967296 after the xor and 0 after the cast.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another FavoriteRealmProxy can be equal; a plain Favorite with identical field
        // values is not.
        if (o == null || getClass() != o.getClass()) return false;
        FavoriteRealmProxy aFavorite = (FavoriteRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aFavorite.realm.getPath();
        // The null-aware comparison lets two proxies whose paths are both null pass this step,
        // instead of throwing.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aFavorite.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Same file, same table and same row index is the same stored object. These are the three
        // inputs hashCode mixes, so equal proxies always hash alike.
        if (row.getIndex() != aFavorite.row.getIndex()) return false;

        return true;
    }

}
