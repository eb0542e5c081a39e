package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

/**
 * This class help to write or read some data trough
 * <i><b>"incomes"</b></i> table in Local Database.
 * Was expanded from {@link ItemDAO}
 */
public class IncomeDAO extends ItemDAO<Income, Integer> {

    /**
     * Protected, so instances come only from this package or subclasses; saveListItems itself goes
     * through the helper's getIncomeDAO().
     */
    protected IncomeDAO(
            ConnectionSource connectionSource,
            Class<Income> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    /******************* ItemDAO **************************/
    /**
     * @return all incomes exist in the local database
     */
    @Override
    public List<Income> getItems() throws SQLException {
        return getAllIncomes();
    }
    /**
     * @param user_id user id
     * @return incomes for related user
     */
    @Override
    public List<Income> getItems(String user_id) throws SQLException {
        QueryBuilder<Income, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<Income> preparedQuery = queryBuilder.prepare();
        // The cast relies on query() returning an ArrayList; any other List type would throw
        // ClassCastException here.
        ArrayList<Income> goalList = (ArrayList<Income>) query(preparedQuery);
        return goalList;
    }
    /**
     * @param id id of the Income in the local database
     * @return the appropriate income or null
     */
    @Override
    public Income getItemById(int id) throws SQLException {
        return getIncomeById(id);
    }
    /**
     * Lookup by key is not supported.
     *
     * @param key ignored
     * @return always null
     */
    @Override
    public Income getItemByKey(String key) throws SQLException {
        return null;
    }
    /**
     * Save the incomes into the local database: an income is updated if there is a record
     * on {@link tech.ralrera.drblog.model.patients.ServerLocalItemId} database table
     * linked to an existing local income by its id,
     * otherwise it is created and linked.
     *
     * @param listItems list of the incomes for saving
     * @throws SQLException          - on a database error
     * @throws NullPointerException  - if listItems is null
     */
    @Override
    public void saveListItems(LinkedList<Income> listItems) throws SQLException {
        // get(i) on a LinkedList walks the list each time, so the loop's total cost grows with the
        // square of the list size. Items are saved one by one with no enclosing transaction, so an
        // SQLException leaves earlier items already written.
        for (int i = 0; i < listItems.size(); i++) {
            // The lookup key is the incoming id as a string plus the simple class name. For
            // example, server id 42 is looked up as ("42", "Income"). Renaming the class would
            // stop old mapping rows from matching.
            ServerLocalItemId idMap = HelperFactory.getHelper().
                    getServerLocalIdDAO().getItemByServerId(
                    listItems.get(i).getId() + "", Income.class.getSimpleName()
            );
            // A mapping whose local row no longer exists counts as missing. The income is created
            // again and a second mapping row is added; the old one is left as it is.
            if (idMap == null || getItemById(idMap.getLocal_id()) == null) {
                Income income = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                //1. Prepare the loaded entity for add
                idTable.setTable_name(Income.class.getSimpleName());
                // The server id is read before create(), because create() may replace the id with
                // the generated local one. For example, server id 42 stays in the mapping while
                // the income becomes local id 7.
                idTable.setServer_id(income.getId());
                //2. add the entity
                HelperFactory.getHelper().getIncomeDAO().create(income);
                //3. Check and update identifiers
                idTable.setLocal_id(income.getId());
                //4. add entity id to the ServerLocalItemId table
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            } else {
                // After this branch the caller's object holds the local id, not the server id. The
                // create branch leaves it the same way.
                Income income = listItems.get(i);
                // Update ...
                // 1. Update identifier
                income.setId(idMap.getLocal_id());
                // 2. Update Income
                HelperFactory.getHelper().getIncomeDAO().update(income);
            }
        }
    }

    /**
     * @return all incomes exist in the local database
     */
    public List<Income> getAllIncomes() throws SQLException {
        return queryForAll();
    }
    /**
     * @param id id of the Income in the local database
     * @return the appropriate income or null
     */
    public Income getIncomeById(Integer id) throws SQLException {
        QueryBuilder<Income, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<Income> preparedQuery = queryBuilder.prepare();
        ArrayList<Income> goalList = (ArrayList<Income>) query(preparedQuery);
        // No row gives null; if several rows match, the first one returned is used.
        if (goalList.size() == 0) {
            return null;
        }
        return goalList.get(0);
    }
    /**
     * @param id id of the visit in the local database
     * @return the appropriate income or null if there is not
     */
    public Income getIncomeByVisitId(Integer id) throws SQLException {
        QueryBuilder<Income, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("visit_id", id);
        PreparedQuery<Income> preparedQuery = queryBuilder.prepare();
        ArrayList<Income> goalList = (ArrayList<Income>) query(preparedQuery);
        // If several incomes share the visit id, the one returned first depends on the database,
        // since no ordering is set.
        if (goalList.size() == 0) {
            return null;
        } else {
            return goalList.get(0);
        }
    }
}
