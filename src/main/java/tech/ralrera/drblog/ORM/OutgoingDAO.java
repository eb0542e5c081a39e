package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

/**
 * This class help to write or read some data trough
 * <i><b>"outgoings"</b></i> table in Local Database.
 * Was expanded from {@link ItemDAO}
 */
public class OutgoingDAO extends ItemDAO<Outgoing, Integer> {

    /**
     * Protected, so instances come only from this package or subclasses; saving goes through the
     * helper's getOutgoingDAO().
     */
    protected OutgoingDAO(
            ConnectionSource connectionSource,
            Class<Outgoing> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /******************* ItemDAO **************************/
    /**
     * @return all outgoings exist in the local database
     */
    @Override
    public List<Outgoing> getItems() throws SQLException {
        return getAllOutgoings();
    }
    /**
     * @param user_id user id
     * @return Outgoings for related user
     */
    @Override
    public List<Outgoing> getItems(String user_id) throws SQLException {
        QueryBuilder<Outgoing, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<Outgoing> preparedQuery = queryBuilder.prepare();
        // The cast relies on query() returning an ArrayList; any other List type would throw
        // ClassCastException.
        ArrayList<Outgoing> goalList = (ArrayList<Outgoing>) query(preparedQuery);
        return goalList;
    }
    /**
     * @param id id of the Outgoing in the local database
     * @return the appropriate outgoing or null
     */
    @Override
    public Outgoing getItemById(int id) throws SQLException {
        return getOutgoingById(id);
    }
    /**
     * Lookup by key is not supported.
     *
     * @param key ignored
     * @return always null
     */
    @Override
    public Outgoing getItemByKey(String key) throws SQLException {
        return null;
    }
    /**
     * Save the outgoings into the local database: an outgoing is updated if there is a record
     * on {@link tech.ralrera.drblog.model.patients.ServerLocalItemId} database table
     * linked to an existing local outgoing by its id,
     * otherwise it is created and linked.
     *
     * @param listItems list of the outgoings for saving
     * @throws SQLException          - on a database error
     * @throws NullPointerException  - if listItems is null
     */
    @Override
    public void saveListItems(LinkedList<Outgoing> listItems) throws SQLException {
        // Each get(i) walks the LinkedList, so the loop's cost grows with the square of the list
        // size. Outgoings are written one at a time without a transaction, so a failure leaves the
        // earlier ones saved.
        for (int i = 0; i < listItems.size(); i++) {
            // The key is the incoming id as a string and the simple class name. For example,
            // server id 42 is looked up as ("42", "Outgoing"); a class rename would leave old rows
            // unmatched.
            ServerLocalItemId idMap = HelperFactory.getHelper().
                    getServerLocalIdDAO().getItemByServerId(
                    listItems.get(i).getId() + "", Outgoing.class.getSimpleName()
            );
            // A mapping whose local row was removed is treated as absent. The outgoing is created
            // again and another mapping row is added; the old row stays.
            if (idMap == null || getItemById(idMap.getLocal_id()) == null) {
                Outgoing outgoing = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                //1. Prepare the loaded entity for add
                idTable.setTable_name(Outgoing.class.getSimpleName());
                // The server id is read before create(), which may replace the id with the
                // generated local id, e.g. 42 on the server becoming 7 locally.
                idTable.setServer_id(outgoing.getId());
                //2. add the entity
                HelperFactory.getHelper().getOutgoingDAO().create(outgoing);
                //3. Check and update identifiers
                idTable.setLocal_id(outgoing.getId());
                //4. add entity id to the ServerLocalItemId table
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            } else {
                // After this, the caller's outgoing holds the local id rather than the server id.
                Outgoing outgoing = listItems.get(i);
                // Update ...
                // 1. Update identifier
                outgoing.setId(idMap.getLocal_id());
                // 2. Update Outgoing
                HelperFactory.getHelper().getOutgoingDAO().update(outgoing);
            }
        }
    }

    /**
     * @return all Outgoings exist in the local database
     */
    public List<Outgoing> getAllOutgoings() throws SQLException {
        return queryForAll();
    }
    /**
     * @param id id of the outgoing in the local database
     * @return the appropriate outgoing or null
     */
    public Outgoing getOutgoingById(Integer id) throws SQLException {
        QueryBuilder<Outgoing, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<Outgoing> preparedQuery = queryBuilder.prepare();
        ArrayList<Outgoing> goalList = (ArrayList<Outgoing>) query(preparedQuery);
        // No row gives null; with several matches the first one returned is used.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
    /**
     * @param id id of the visit in the local database
     * @return the appropriate outgoing or null
     */
    public Outgoing getOutgoingByVisitId(Integer id) throws SQLException {
        QueryBuilder<Outgoing, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("visit_id", id);
        PreparedQuery<Outgoing> preparedQuery = queryBuilder.prepare();
        ArrayList<Outgoing> goalList = (ArrayList<Outgoing>) query(preparedQuery);
        // If several outgoings share the visit id, the one returned depends on the database's row
        // order, as no ordering is set.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
}
