package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

/**
 * This class help to write or read some data trough
 * <i><b>"outlay categories"</b></i> table in Local Database.
 * Was expanded from {@link ItemDAO}
 */
public class OutlayCategoryDAO extends ItemDAO<OutlayCategory, Integer> {
    /**
     * Protected, so instances come only from this package or subclasses; saving goes through the
     * helper's getOutlayCategoryDAO().
     */
    protected OutlayCategoryDAO(
            ConnectionSource connectionSource,
            Class<OutlayCategory> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    /**
     * @return all outlay categories exist in the local database
     */
    public List<OutlayCategory> getAllOutlayCategoryes() throws SQLException {
        return queryForAll();
    }
    /**
     * @param id id of the category in the local database
     * @return the appropriate category or null
     */
    public OutlayCategory getOutlayCategoryById(Integer id) throws SQLException {
        QueryBuilder<OutlayCategory, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<OutlayCategory> preparedQuery = queryBuilder.prepare();
        // The cast relies on query() returning an ArrayList; another List type would throw
        // ClassCastException.
        ArrayList<OutlayCategory> goalList = (ArrayList<OutlayCategory>) query(preparedQuery);
        // No match gives null; if several rows match, only the first one returned is used.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
    /******************* ItemDAO **************************/

    /**
     * @return all categories exist in the local database
     */
    @Override
    public List<OutlayCategory> getItems() throws SQLException {
        return getAllOutlayCategoryes();
    }

    /**
     * @param user_id user id
     * @return categories for related user
     */
    @Override
    public List<OutlayCategory> getItems(String user_id) throws SQLException {
        QueryBuilder<OutlayCategory, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<OutlayCategory> preparedQuery = queryBuilder.prepare();
        ArrayList<OutlayCategory> goalList = (ArrayList<OutlayCategory>) query(preparedQuery);
        return goalList;
    }
    /**
     * @param id id of the category in the local database
     * @return the appropriate category or null
     */
    @Override
    public OutlayCategory getItemById(int id) throws SQLException {
        return getOutlayCategoryById(id);
    }
    /**
     * Lookup by key is not supported.
     *
     * @param key ignored
     * @return always null
     */
    @Override
    public OutlayCategory getItemByKey(String key) throws SQLException {
        return null;
    }
    /**
     * Save the categories into the local database: a category is updated if there is a record
     * on {@link tech.ralrera.drblog.model.patients.ServerLocalItemId} database table
     * linked to an existing local category by its id,
     * otherwise it is created and linked.
     *
     * @param listItems list of the OutlayCategoryes for saving
     * @throws SQLException          - on a database error
     * @throws NullPointerException  - if listItems is null
     */
    @Override
    public void saveListItems(LinkedList<OutlayCategory> listItems) throws SQLException {
        // get(i) on a LinkedList walks the list each call, so the total cost grows with the square
        // of the size. The loop has no enclosing transaction, so an SQLException keeps categories
        // saved before it.
        for (int i = 0; i < listItems.size(); i++) {
            // Categories are matched on their incoming id as a string plus the simple class name,
            // e.g. ("5", "OutlayCategory"). Renaming the class would stop old mapping rows from
            // matching.
            ServerLocalItemId idMap = HelperFactory.getHelper().
                    getServerLocalIdDAO().getItemByServerId(
                    listItems.get(i).getId() + "", OutlayCategory.class.getSimpleName()
            );
            // A mapping whose local row no longer exists counts as missing. The category is
            // created again and a second mapping row is added for the same server id.
            if (idMap == null || getItemById(idMap.getLocal_id()) == null) {
                OutlayCategory category = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                //1. Prepare the loaded entity for add
                idTable.setTable_name(OutlayCategory.class.getSimpleName());
                // Read before create(), which may put the generated local id on the object. For
                // example, server id 5 is stored here and local id 12 is stored in step 3, giving
                // the mapping (OutlayCategory, 5, 12).
                idTable.setServer_id(category.getId());
                //2. add the entity
                HelperFactory.getHelper().getOutlayCategoryDAO().create(category);
                //3. Check and update identifiers
                idTable.setLocal_id(category.getId());
                //4. add entity id to the ServerLocalItemId table
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            } else {
                // The caller's category is changed in place and ends up holding the local id.
                OutlayCategory category = listItems.get(i);
                // Update ...
                // 1. Update identifier
                category.setId(idMap.getLocal_id());
                // 2. Update OutlayCategory
                HelperFactory.getHelper().getOutlayCategoryDAO().update(category);
            }
        }
    }

    /**
     * Get category by unique ID
     * @param id is a category unique identifier
     * @return OutlayCategory or null
     * @throws SQLException - on a database error
     */
    public OutlayCategory getCategoryById(Integer id) throws SQLException {
        // Runs the same query as getOutlayCategoryById: null on no match, the first row when
        // several match.
        QueryBuilder<OutlayCategory, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<OutlayCategory> preparedQuery = queryBuilder.prepare();
        ArrayList<OutlayCategory> goalList = (ArrayList<OutlayCategory>) query(preparedQuery);
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }

}
