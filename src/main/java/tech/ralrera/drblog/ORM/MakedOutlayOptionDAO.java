package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

/**
 * This class help to write or read some data trough
 * <i><b>"maked outlay options"</b></i> table in Local Database.
 * Was expanded from {@link ItemDAO}
 */
public class MakedOutlayOptionDAO extends ItemDAO<MakedOutlayOption, Integer> {

    /**
     * Protected, so instances come only from this package or subclasses; saving goes through the
     * helper's getMakedOutlayOptionDAO().
     */
    protected MakedOutlayOptionDAO(
            ConnectionSource connectionSource,
            Class<MakedOutlayOption> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /******************* ItemDAO **************************/
    /**
     * @return all options exist in the local database
     */
    @Override
    public List<MakedOutlayOption> getItems() throws SQLException {
        return getAllOutlayMakedOptions();
    }
    /**
     * @param user_id user id
     * @return options for related user
     */
    @Override
    public List<MakedOutlayOption> getItems(String user_id) throws SQLException {
        QueryBuilder<MakedOutlayOption, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<MakedOutlayOption> preparedQuery = queryBuilder.prepare();
        // The cast relies on query() returning an ArrayList; any other List type throws
        // ClassCastException.
        ArrayList<MakedOutlayOption> goalList = (ArrayList<MakedOutlayOption>) query(preparedQuery);
        return goalList;
    }
    /**
     * @param id id of the option in the local database
     * @return the appropriate option or null
     */
    @Override
    public MakedOutlayOption getItemById(int id) throws SQLException {
        return getOutlayMakedOptionById(id);
    }
    /**
     * Lookup by key is not supported.
     *
     * @param key ignored
     * @return always null
     */
    @Override
    public MakedOutlayOption getItemByKey(String key) throws SQLException {
        return null;
    }
    /**
     * Save the options into the local database: an option is updated if there is a record
     * on {@link tech.ralrera.drblog.model.patients.ServerLocalItemId} database table
     * linked to an existing local option by its id,
     * otherwise it is created and linked.
     *
     * @param listItems list of the options for saving
     * @throws SQLException          - on a database error
     * @throws NullPointerException  - if listItems is null
     */
    @Override
    public void saveListItems(LinkedList<MakedOutlayOption> listItems) throws SQLException {
        // Each get(i) on a LinkedList walks the list, so the loop's cost grows with the square of
        // its size. Nothing here wraps the loop in a transaction, so an SQLException keeps the
        // earlier options saved.
        for (int i = 0; i < listItems.size(); i++) {
            // Items are matched by their incoming id as a string and the simple class name, e.g.
            // ("8", "MakedOutlayOption"). A class rename would leave existing mapping rows
            // unmatched.
            ServerLocalItemId idMap = HelperFactory.getHelper().
                    getServerLocalIdDAO().getItemByServerId(
                    listItems.get(i).getId() + "", MakedOutlayOption.class.getSimpleName()
            );
            // A mapping whose local row is gone is handled like no mapping. A new row and a second
            // mapping for the same server id are created; the old mapping is not removed here.
            if (idMap == null || getItemById(idMap.getLocal_id()) == null) {
                MakedOutlayOption option = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                //1. Prepare the loaded entity for add
                idTable.setTable_name(MakedOutlayOption.class.getSimpleName());
                // Taken before create(), which may overwrite the id with the generated local one.
                // For example, server id 8 is kept here while the option may become local id 3.
                idTable.setServer_id(option.getId());
                //2. add the entity
                HelperFactory.getHelper().getMakedOutlayOptionDAO().create(option);
                //3. Check and update identifiers
                idTable.setLocal_id(option.getId());
                //4. add entity id to the ServerLocalItemId table
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            } else {
                // From here the caller's object carries the local id instead of the server id.
                MakedOutlayOption option = listItems.get(i);
                // Update ...
                // 1. Update identifier
                option.setId(idMap.getLocal_id());
                // 2. Update MakedOutlayOption
                HelperFactory.getHelper().getMakedOutlayOptionDAO().update(option);
            }
        }
    }


    /**
     * @return all maked options linked with outlays exist in the local database
     */
    public List<MakedOutlayOption> getAllOutlayMakedOptions() throws SQLException {
        return queryForAll();
    }
    /**
     * @param id id of the maked options linked with outlays in the local database
     * @return the appropriate option or null
     */
    public MakedOutlayOption getOutlayMakedOptionById(Integer id) throws SQLException {
        QueryBuilder<MakedOutlayOption, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<MakedOutlayOption> preparedQuery = queryBuilder.prepare();
        ArrayList<MakedOutlayOption> goalList = (ArrayList<MakedOutlayOption>) query(preparedQuery);
        // No match gives null; if several rows match, only the first one returned is used.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
}
