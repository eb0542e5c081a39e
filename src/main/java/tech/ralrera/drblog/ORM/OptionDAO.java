package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

/**
 * This class help to write or read some data trough
 * <i><b>"options"</b></i> table in Local Database.
 * Was expanded from {@link ItemDAO}
 */
public class OptionDAO extends ItemDAO<Option, Integer> {

    /**
     * Protected, so instances come only from this package or subclasses; saving itself uses the
     * helper's getOptionDAO().
     */
    protected OptionDAO(
            ConnectionSource connectionSource,
            Class<Option> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /******************* ItemDAO **************************/
    /**
     * @return all options exist in the local database
     */
    @Override
    public List<Option> getItems() throws SQLException {
        return getAllOptions();
    }
    /**
     * @param user_id user id
     * @return options for related user
     */
    @Override
    public List<Option> getItems(String user_id) throws SQLException {
        QueryBuilder<Option, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<Option> preparedQuery = queryBuilder.prepare();
        // The cast relies on query() returning an ArrayList; another List type would throw
        // ClassCastException.
        ArrayList<Option> goalList = (ArrayList<Option>) query(preparedQuery);
        return goalList;
    }
    /**
     * @param id id of the option in the local database
     * @return the appropriate option or null
     */
    @Override
    public Option getItemById(int id) throws SQLException {
        return getOptionById(id);
    }
    /**
     * Lookup by key is not supported.
     *
     * @param key ignored
     * @return always null
     */
    @Override
    public Option getItemByKey(String key) throws SQLException {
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
    public void saveListItems(LinkedList<Option> listItems) throws SQLException {
        // get(i) on a LinkedList walks the list, so the loop's total cost grows with the square of
        // the size. There is no transaction around the loop: an SQLException leaves earlier
        // options written.
        for (int i = 0; i < listItems.size(); i++) {
            // The lookup uses the incoming id as a string and the simple class name, e.g. ("21",
            // "Option"). Renaming the class would orphan existing mapping rows.
            ServerLocalItemId idMap = HelperFactory.getHelper().
                    getServerLocalIdDAO().getItemByServerId(
                    listItems.get(i).getId() + "", Option.class.getSimpleName()
            );
            // A mapping to a local row that no longer exists counts as missing. The option is
            // created anew and a second mapping row is added next to the old one.
            if (idMap == null || getItemById(idMap.getLocal_id()) == null) {
                Option option = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                //1. Prepare the loaded entity for add
                idTable.setTable_name(Option.class.getSimpleName());
                // Read before create(), which may set the id to the generated local value; after
                // that, the server id is no longer on the object.
                idTable.setServer_id(option.getId());
                //2. add the entity
                HelperFactory.getHelper().getOptionDAO().create(option);
                //3. Check and update identifiers
                idTable.setLocal_id(option.getId());
                //4. add entity id to the ServerLocalItemId table
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            } else {
                // The passed-in option is modified and keeps the local id afterwards.
                Option option = listItems.get(i);
                // Update ...
                // 1. Update identifier
                option.setId(idMap.getLocal_id());
                // 2. Update Option
                HelperFactory.getHelper().getOptionDAO().update(option);
            }
        }
    }

    /**
     * @return all options exist in the local database
     */
    public List<Option> getAllOptions() throws SQLException {
        return queryForAll();
    }
    /**
     * @param id id of the option in the local database
     * @return the appropriate option or null
     */
    public Option getOptionById(Integer id) throws SQLException {
        QueryBuilder<Option, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<Option> preparedQuery = queryBuilder.prepare();
        ArrayList<Option> goalList = (ArrayList<Option>) query(preparedQuery);
        // No match gives null; with several matches only the first one returned is used.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
}
