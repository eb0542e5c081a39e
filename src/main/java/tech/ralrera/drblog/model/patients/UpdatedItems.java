/*
 * Maps one row of the ORMLite table upditems, which is a queue entry for a local change not yet
 * sent to the server. Synchronization.saveUpdatedItem creates these rows or updates them.
 * synchronizeLocalItemsWithServer reads them per user and table, and deleteUpdateItemFromTable
 * removes them by matching item_id and table_name together.
 */
package tech.ralrera.drblog.model.patients;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "upditems")
public class UpdatedItems {

    /**
     * Row key generated by the database and separate from item_id; queue lookups and deletes match
     * on item_id plus table_name, never on this key.
     */
    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    /**
     * Column names are public constants because Synchronization's delete query refers to
     * UpdatedItems.ITEM_ID and TABLE_NAME; a columnName changed without its constant would break
     * that query.
     */
    public static final String TABLE_NAME = "table_name";
    @DatabaseField(columnName = TABLE_NAME, dataType = DataType.STRING)
    private String table_name;

    public static final String ITEM_ID = "item_id";
    /**
     * The local id of a row in whichever table table_name names, not only patients.
     */
    @DatabaseField(columnName = ITEM_ID, dataType = DataType.INTEGER)
    private int item_id;

    public static final String ITEM_STATE = "item_state";
    /**
     * Queued operation: 1 save, 2 update or 3 delete. saveUpdatedItem keeps the first state queued
     * for an item unless a later delete overwrites it.
     */
    @DatabaseField(columnName = ITEM_STATE, dataType = DataType.INTEGER)
    private int item_state;

    /**
     * With no columnName given, ORMLite names this column after the field, user_id.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String user_id;


    public String getTable_name() {
        return table_name;
    }

    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }

    public int getItem_id() {
        return item_id;
    }

    /**
     * Set the item_id for this object.
     *
     * @param item_id
     */
    public void setItem_id(int item_id) {
        this.item_id = item_id;
    }

    public int getItem_state() {
        return item_state;
    }

    public void setItem_state(int item_state) {
        this.item_state = item_state;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
