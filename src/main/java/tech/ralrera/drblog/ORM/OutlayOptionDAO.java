package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.OutlayOption;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

/**
 * This class help to write or read some data trough
 * <i><b>"outlay options"</b></i> table in Local Database.
 * Was expanded from {@link ItemDAO}
 */
public class OutlayOptionDAO extends ItemDAO<OutlayOption, Integer> {

    /**
     * Protected, so instances come only from this package or subclasses; saving goes through the
     * helper's getOutlayOptionDAO().
     */
    protected OutlayOptionDAO(
            ConnectionSource connectionSource,
            Class<OutlayOption> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * @return all outlay options exist in the local database
     */
    public List<OutlayOption> getAllOutlayOptions() throws SQLException {
        return queryForAll();
    }
    /**
     * @param id id of the option in the local database
     * @return the appropriate option or null
     */
    public OutlayOption getOutlayOptionById(Integer id) throws SQLException {
        QueryBuilder<OutlayOption, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<OutlayOption> preparedQuery = queryBuilder.prepare();
        // The cast relies on query() returning an ArrayList; any other List type would throw
        // ClassCastException.
        ArrayList<OutlayOption> goalList = (ArrayList<OutlayOption>) query(preparedQuery);
        // No match gives null; with several matches only the first one returned is used.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
    /******************* ItemDAO **************************/
    /**
     * @return all options exist in the local database
     */
    @Override
    public List<OutlayOption> getItems() throws SQLException {
        return getAllOutlayOptions();
    }
    /**
     * @param user_id user id
     * @return options for related user
     */
    @Override
    public List<OutlayOption> getItems(String user_id) throws SQLException {
        QueryBuilder<OutlayOption, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<OutlayOption> preparedQuery = queryBuilder.prepare();
        ArrayList<OutlayOption> goalList = (ArrayList<OutlayOption>) query(preparedQuery);
        return goalList;
    }
    /**
     * @param id id of the option in the local database
     * @return the appropriate option or null
     */
    @Override
    public OutlayOption getItemById(int id) throws SQLException {
        return getOutlayOptionById(id);
    }
    /**
     * Lookup by key is not supported.
     *
     * @param key ignored
     * @return always null
     */
    @Override
    public OutlayOption getItemByKey(String key) throws SQLException {
        return null;
    }
    /**
     * Save the options into the local database: an option is updated if there is a record
     * on {@link tech.ralrera.drblog.model.patients.ServerLocalItemId} database table
     * linked to an existing local option by its id,
     * otherwise it is created and linked.
     *
     * @param listItems list of the OutlayOptions for saving
     * @throws SQLException          - on a database error
     * @throws NullPointerException  - if listItems is null
     */
    @Override
    public void saveListItems(LinkedList<OutlayOption> listItems) throws SQLException {
        // get(i) walks the LinkedList on every call, so the loop's cost grows with the square of
        // its size. There is no transaction around it: an SQLException leaves earlier options
        // saved.
        for (int i = 0; i < listItems.size(); i++) {
            // The lookup key is the incoming id as a string and the simple class name, e.g. ("30",
            // "OutlayOption"). A class rename would leave existing mapping rows unmatched.
            ServerLocalItemId idMap = HelperFactory.getHelper().
                    getServerLocalIdDAO().getItemByServerId(
                    listItems.get(i).getId() + "", OutlayOption.class.getSimpleName()
            );
            // A mapping to a vanished local row is treated as no mapping. A new option and a
            // second mapping row are created; the old mapping remains.
            if (idMap == null || getItemById(idMap.getLocal_id()) == null) {
                OutlayOption option = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                //1. Prepare the loaded entity for add
                idTable.setTable_name(OutlayOption.class.getSimpleName());
                // Read before create(), which may replace the id with the generated local id;
                // reading it later would record the local id as the server id.
                idTable.setServer_id(option.getId());
                //2. add the entity
                HelperFactory.getHelper().getOutlayOptionDAO().create(option);
                //3. Check and update identifiers
                idTable.setLocal_id(option.getId());
                //4. add entity id to the ServerLocalItemId table
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            } else {
                // The caller's option is modified and carries the local id from here on.
                OutlayOption option = listItems.get(i);
                // Update ...
                // 1. Update identifier
                option.setId(idMap.getLocal_id());
                // 2. Update OutlayOption
                HelperFactory.getHelper().getOutlayOptionDAO().update(option);
            }
        }
    }
}
