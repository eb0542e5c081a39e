/*
 * Reads UpdatedItems rows, each of which records an item id, a table name and a user id. Queries
 * filter by user, by user and table, or by item id with or without a table. The user id is passed
 * as a SelectArg placeholder argument. Single-row lookups return the first match or null.
 */
package tech.ralrera.drblog.ORM;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.model.patients.UpdatedItems;

public class UpdatedItemsDAO extends BaseDaoImpl<UpdatedItems, Integer> {

    protected UpdatedItemsDAO(ConnectionSource connectionSource,
                              Class<UpdatedItems> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    public List<UpdatedItems> getAllItems() throws SQLException {
        return queryForAll();
    }


    /**
     * Both filters must match; an empty list comes back when the user has no changes in that
     * table.
     */
    public List<UpdatedItems> getAllItems(String user_id, String tableName) throws SQLException {

        QueryBuilder<UpdatedItems, Integer> queryBuilder = queryBuilder();
        SelectArg queryArg = new SelectArg(user_id);
        queryBuilder.where()
                .eq("user_id", queryArg)
                .and().eq("table_name", tableName);

        PreparedQuery<UpdatedItems> preparedQuery = queryBuilder.prepare();
        ArrayList<UpdatedItems> goalList = (ArrayList<UpdatedItems>) query(preparedQuery);

        return goalList;
    }

    /**
     * Restricting by table_name stops an item id from one table from matching a row that belongs
     * to another table.
     */
    public UpdatedItems getItemById(String item_id, String tableName) throws SQLException {
        QueryBuilder<UpdatedItems, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("item_id", item_id)
                .and().eq("table_name", tableName);
        PreparedQuery<UpdatedItems> preparedQuery = queryBuilder.prepare();
        ArrayList<UpdatedItems> goalList = (ArrayList<UpdatedItems>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }

    /**
     * Unlike the two-argument overload, this returns null both when nothing matches and when
     * prepare or query fails. Those failures are printed and swallowed, while an exception raised
     * while building the where clause, outside the try, still propagates.
     */
    public List<UpdatedItems> getAllItems(String user_id) throws SQLException {

        QueryBuilder<UpdatedItems, Integer> queryBuilder = queryBuilder();
        SelectArg queryArg = new SelectArg(user_id);
        queryBuilder.where().eq("user_id", queryArg);

        try {
            PreparedQuery<UpdatedItems> preparedQuery = queryBuilder.prepare();
            ArrayList<UpdatedItems> goalList = (ArrayList<UpdatedItems>) query(preparedQuery);
            if (goalList.size() != 0)
                return goalList;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Ignores table_name, so when item ids repeat across tables the first row the query returns
     * wins.
     */
    public UpdatedItems getItemById(String item_id) throws SQLException {
        QueryBuilder<UpdatedItems, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("item_id", item_id);
        PreparedQuery<UpdatedItems> preparedQuery = queryBuilder.prepare();
        ArrayList<UpdatedItems> goalList = (ArrayList<UpdatedItems>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }

}
