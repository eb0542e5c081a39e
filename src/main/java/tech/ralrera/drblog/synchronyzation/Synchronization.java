package tech.ralrera.drblog.synchronyzation;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.ORM.ServerLocalItemIdDAO;
import tech.ralrera.drblog.ORM.UpdatedItemsDAO;
import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;
import tech.ralrera.drblog.model.patients.UpdatedItems;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * Per-table sync. Online operations go through the subclass hooks, while offline ones are recorded
 * in UpdatedItems under this table name and replayed by synchronizeLocalItemsWithServer.
 */
public abstract class Synchronization<Item extends BaseItem> {
    /**
     * Counts down the locally stored items processed in synchronizeLocalItemsWithServer
     */
    private CountDownLatch doneSignal = null;

    private ItemDAO itemDAO;
    private UpdatedItemsDAO itemUpdatedDAO;
    private ServerLocalItemIdDAO itemIdDAO;
    private String tableName;
    private Context context;
    private Callback mCallback;

    public String getTableName() {
        return tableName;
    }

    /**
     * Costructor
     * @param context Activity context
     * @param itemDAO DAO of the synchronized items
     * @param tableName Has tablename
     *
     */
    public Synchronization(Context context, ItemDAO<Item, Integer> itemDAO, String tableName) {
        this.context = context;
        // The DAO lookups below need the helper, so it is created on first use.
        if(HelperFactory.getHelper() == null) HelperFactory.setHelper(context);
        this.tableName = tableName;
        initItemDAO(itemDAO);
        // On SQLException these DAO fields stay null.
        initUpdateItemDAO();
        initItemIdDAO();
    }

    /**
     * Abstract methods of sync, which every child class needs implement on itself
     * @deleteItemOnServer For delete items on server.
     * @param idLocalItem - local id of item
     * @param serverItemId - id of item, taked from ItemIdDAO
     * @param state - id opertion for request[SAVE(1),UPDATE(2),DELETE(3)]. Using for define another request on server
     * @param flagSyncLocalItems - true when called while synchronizing locally stored items
     */
    public abstract void deleteItemOnServer(int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems);

    /**
     * @saveItemOnServer For save items on server.
     * @param item - new item of item. By Type Item
     * @param idLocalItem - local id of item
     * @param state - id opertion for request[SAVE(1),UPDATE(2),DELETE(3)]. Using for define another request on server
     * @param flagSyncLocalItems - true when called while synchronizing locally stored items
     */
    public abstract void saveItemOnServer(Item item, int idLocalItem, int state, boolean flagSyncLocalItems);

    /**
     * Abstract methods of sync, which every child class needs implement on itself
     * @updateItemOnServer For update items on server.
     * @param localItem - new item of item. By Type Item
     * @param idLocalItem - local id of item
     * @param serverItemId - server id of item, taked from ItemIdDAO
     * @param state - id opertion for request[SAVE(1),UPDATE(2),DELETE(3)]. Using for define another request on server
     * @param flagSyncLocalItems - true when called while synchronizing locally stored items
     */
    public abstract void updateItemOnServer(Item localItem, int idLocalItem, int serverItemId, int state, boolean flagSyncLocalItems);

    public Context getContext() {
        return context;
    }

    /**
     * Init methods
     *
    */
    private void initItemDAO(ItemDAO<Item, Integer> itemDAO) {
        this.itemDAO = itemDAO;
    }

    private void initUpdateItemDAO() {
        try {
            this.itemUpdatedDAO = HelperFactory.getHelper().getUpdatedItemDAO();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    private void initItemIdDAO() {
        try {
            this.itemIdDAO = HelperFactory.getHelper().getServerLocalIdDAO();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * save updated items. Take all operations, which happened without internet
     *
     * @param state 1 - save, 2 - update, 3 - delete
     *
     */
    public void saveUpdatedItem(int id, String user_id, int state) {
        // Only the first queued operation for an item is kept, except that a delete replaces it.
        // If a row for this id and table exists, another new state is dropped: a save followed by
        // an update while offline stays queued as 1, and an update followed by a delete becomes 3.
        UpdatedItems updateItems = new UpdatedItems();
        try {
            UpdatedItemsDAO itemUpdatedDAO = HelperFactory.getHelper().getUpdatedItemDAO();
            updateItems.setItem_id(id);
            updateItems.setItem_state(state);
            updateItems.setUser_id(user_id);
            updateItems.setTable_name(this.getTableName());
            UpdatedItems queued = itemUpdatedDAO.getItemById("" + id, this.getTableName());
            if (queued == null) {
                itemUpdatedDAO.create(updateItems);
            } else if (state == Constants.ITEM_STATE_DELETED) {
                queued.setItem_state(state);
                itemUpdatedDAO.update(queued);
            }
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * sending item to server
     *
     * @param localItem    - instanсe of item object to save ond server
     * @param idLocalItem  - id of item in local database
     * @param state        - flag updated item, creating(1), updating(2) and deliting(3)
     * @param isOnline     - if true sends to server, else saves the operation in local data base
     * @throws JSONException
     */
    public void synchronizeWithServer(Item localItem, int idLocalItem, int state, boolean isOnline, boolean flagSync) throws JSONException {
        // A save needs no id mapping. An update or delete needs the server id stored by
        // updateLocalIdWithServer, and without it the operation is queued instead. When online,
        // any state other than 1, 2 or 3 does nothing and fires no callback.
        if (isOnline) {
            switch (state) {
                case Constants.ITEM_STATE_NEW: {//save new item
                    saveItemOnServer(localItem, idLocalItem, state, flagSync);
                }
                break;
                case Constants.ITEM_STATE_UPDATED: {//update item by id
                    try {
                        ServerLocalItemId map = itemIdDAO.getItemByLocalId("" + idLocalItem, getTableName());
                        updateItemOnServer(localItem, idLocalItem, map.getServer_id(), state, flagSync);
                    } catch (SQLException | NullPointerException e) {
                        e.printStackTrace();
                        saveUpdatedItem(localItem.getId(), localItem.getUserId(), state);
                        if(getCallback() != null) getCallback().finish();
                    }
                }
                break;
                case Constants.ITEM_STATE_DELETED: {//delete item by id
                    try {
                        ServerLocalItemId map = itemIdDAO.getItemByLocalId("" + idLocalItem, getTableName());
                        deleteItemOnServer(idLocalItem, map.getServer_id(), state, flagSync);
                    } catch (SQLException | NullPointerException e) {
                        e.printStackTrace();
                        saveUpdatedItem(localItem.getId(), localItem.getUserId(), state);
                        if(getCallback() != null) getCallback().finish();
                    }
                }
                break;
            }
        } else {
            saveUpdatedItem(localItem.getId(), localItem.getUserId(), state);
            // The dialog also closes for queued operations.
            if(getCallback() != null) getCallback().finish();
        }
    }

    /**
     * match local id with server id
     *
     * @param localItemId  - local id
     * @param serverItemId - server id
     * @throws SQLException
     */
    public void updateLocalIdWithServer(int localItemId, int serverItemId) throws SQLException {
        // Each call adds one mapping row from the local id to the server id for this table.
        ServerLocalItemId idMap = new ServerLocalItemId();
        idMap.setLocal_id(localItemId);
        idMap.setServer_id(serverItemId);
        idMap.setTable_name(getTableName());
        itemIdDAO.create(idMap);
    }

    /**
     * delete item from table when successful sync
     *
     * @param idLocalItem - id of item in local data base
     */
    public void deleteUpdateItemFromTable(int idLocalItem) {
        try {
            UpdatedItemsDAO updateItemDAO = HelperFactory.getHelper().getUpdatedItemDAO();
            DeleteBuilder<UpdatedItems, Integer> deleteBuilder = updateItemDAO.deleteBuilder();
            // Removes every queued row for this item id in this table. Matching on both columns
            // keeps rows with the same id from other tables.
            deleteBuilder.where().eq(UpdatedItems.ITEM_ID, idLocalItem).and()
                    .eq(UpdatedItems.TABLE_NAME, getTableName());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * @synchronizeLocalItemsWithServer - for synchronyze local items(when no interent was) with server
     * @param user_id - id of user, which items we takes for store on server
     */
    public void synchronizeLocalItemsWithServer(String user_id) throws SQLException {
        List<UpdatedItems> updateList = itemUpdatedDAO.getAllItems(user_id, getTableName());
        String tableName = getTableName();
        Log.d("Items for update", tableName + ": " + updateList.size() + " items");
        // An empty queue still fires the callback, so the dialog closes.
        if (updateList == null || updateList.isEmpty()) {
            if(getCallback() != null) getCallback().finish();
            return;
        }
        // One count per queued row, counted down as each row reports back; the caller's callback
        // runs once, after the last one.
        final CountDownLatch latch = doneSignal = new CountDownLatch(updateList.size());
        final Callback batchCallback = getCallback();
        setCallback(new Callback() {
            @Override
            public void finish() {
                latch.countDown();
                if (latch.getCount() == 0) {
                    setCallback(batchCallback);
                    if (batchCallback != null) batchCallback.finish();
                }
            }
        });

        for (int i = 0; i < updateList.size(); i++) {
            try {
                int state = updateList.get(i).getItem_state();
                int localItemId = updateList.get(i).getItem_id();
                // A queued delete is sent by the server id, since its item is gone. Any other row
                // whose item no longer exists locally is removed from the queue.
                Item item = (Item) itemDAO.getItemById(localItemId);
                ServerLocalItemId map = itemIdDAO.getItemByLocalId("" + localItemId, tableName);
                // isOnline true forces sending, and flagSync true tells the subclass hooks that
                // this is a replay of stored items.
                if (item != null)
                    synchronizeWithServer(item, localItemId, state, true, true);
                else if (state == Constants.ITEM_STATE_DELETED && map != null)
                    deleteItemOnServer(localItemId, map.getServer_id(), state, true);
                else {
                    deleteUpdateItemFromTable(localItemId);
                    getCallback().finish();
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
                getCallback().finish();
            }
        }
    }

    public interface Callback{
        void finish();
    }

    /**
     * Returns this so the call can be chained with synchronizeWithServer. The new callback
     * replaces any earlier one.
     */
    public Synchronization<Item> setCallback(Callback callback){
        this.mCallback = callback;
        return this;
    }

    public Callback getCallback(){
        return this.mCallback;
    }
}
