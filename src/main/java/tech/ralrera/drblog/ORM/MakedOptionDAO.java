package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

/**
 * This class help to write or read some data trough
 * <i><b>"maked options"</b></i> table in Local Database.
 * Was expanded from {@link ItemDAO}
 */
public class MakedOptionDAO extends ItemDAO<MakedOption, Integer> {
    /**
     * Protected, so instances come only from this package or subclasses; saveListItems itself goes
     * through the helper's getMakedOptionDAO().
     */
    protected MakedOptionDAO(
            ConnectionSource connectionSource,
            Class<MakedOption> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    /**
     * @return all maked options exist in the local database
     */
    public List<MakedOption> getAllMakedOptions() throws SQLException {
        return queryForAll();
    }
    /**
     * @param id id of the maked option in the local database
     * @return the appropriate option or null
     */
    public MakedOption getMakedOptionById(Integer id) throws SQLException {
        QueryBuilder<MakedOption, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<MakedOption> preparedQuery = queryBuilder.prepare();
        // The cast relies on query() returning an ArrayList; another List type would throw
        // ClassCastException.
        ArrayList<MakedOption> goalList = (ArrayList<MakedOption>) query(preparedQuery);
        // No match gives null; with several matches only the first one returned is used.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
    /******************* ItemDAO **************************/
    /**
     * @return all maked options exist in the local database
     */
    @Override
    public List<MakedOption> getItems() throws SQLException {
        return getAllMakedOptions();
    }
    /**
     * @param user_id user id
     * @return options for related user
     */
    @Override
    public List<MakedOption> getItems(String user_id) throws SQLException {
        QueryBuilder<MakedOption, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<MakedOption> preparedQuery = queryBuilder.prepare();
        ArrayList<MakedOption> goalList = (ArrayList<MakedOption>) query(preparedQuery);
        return goalList;
    }

    /**
     * @param id id of the option in the local database
     * @return the appropriate option or null
     */
    @Override
    public MakedOption getItemById(int id) throws SQLException {
        return getMakedOptionById(id);
    }
    /**
     * Lookup by key is not supported.
     *
     * @param key ignored
     * @return always null
     */
    @Override
    public MakedOption getItemByKey(String key) throws SQLException {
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
    public void saveListItems(LinkedList<MakedOption> listItems) throws SQLException {
        // get(i) on a LinkedList walks from an end each time, so the total cost grows with the
        // square of the size. There is no enclosing transaction: a failure mid-loop keeps the
        // options saved before it.
        for (int i = 0; i < listItems.size(); i++) {
            // The key is the incoming id as a string plus the simple class name, e.g. ("15",
            // "MakedOption"). Renaming the class leaves old mapping rows unmatched.
            ServerLocalItemId idMap = HelperFactory.getHelper().
                    getServerLocalIdDAO().getItemByServerId(
                    listItems.get(i).getId() + "", MakedOption.class.getSimpleName()
            );
            // A mapping that points to a missing local row counts as no mapping. The option is
            // created again and a new mapping row is added beside the old one.
            if (idMap == null || getItemById(idMap.getLocal_id()) == null) {
                MakedOption option = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                //1. Prepare the loaded entity for add
                idTable.setTable_name(MakedOption.class.getSimpleName());
                // Read before create(), which may replace the id with the generated local id.
                // Reading it afterwards would store the local id as the server id.
                idTable.setServer_id(option.getId());
                //2. add the entity
                HelperFactory.getHelper().getMakedOptionDAO().create(option);
                //3. Check and update identifiers
                idTable.setLocal_id(option.getId());
                //4. add entity id to the ServerLocalItemId table
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            } else {
                // The caller's option is changed in place and afterwards carries the local id.
                MakedOption option = listItems.get(i);
                // Update ...
                // 1. Update identifier
                option.setId(idMap.getLocal_id());
                // 2. Update MakedOption
                HelperFactory.getHelper().getMakedOptionDAO().update(option);
            }
        }
    }
}
