/*
 * Reads ServerLocalItemId rows from a shared mapping table that links server ids to local ids,
 * each row tagged with a table name. Lookups match server_id or local_id alone, or either one
 * together with table_name. PatientDAO.saveListItems uses the server-id-plus-table form with the
 * Patient class's simple name. Single-row lookups return the first match or null, while
 * getItemsByTableName returns the whole filtered list.
 */
package tech.ralrera.drblog.ORM;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tech.ralrera.drblog.model.patients.ServerLocalItemId;

public class ServerLocalItemIdDAO extends BaseDaoImpl<ServerLocalItemId, Integer> {

    protected ServerLocalItemIdDAO(ConnectionSource connectionSource,
                                   Class<ServerLocalItemId> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns the mappings of every table.
     */
    public List<ServerLocalItemId> getAllItems() throws SQLException {
        return queryForAll();
    }


    /**
     * Matches server_id across all table names, so when two tables share a server id the returned
     * row is whichever the query yields first; the two-argument overload narrows the match by
     * table.
     */
    public ServerLocalItemId getItemByServerId(String server_id) throws SQLException {
        QueryBuilder<ServerLocalItemId, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("server_id", server_id);
        PreparedQuery<ServerLocalItemId> preparedQuery = queryBuilder.prepare();
        ArrayList<ServerLocalItemId> goalList = (ArrayList<ServerLocalItemId>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }

    /**
     * Like the one-argument server-id lookup, this ignores table_name and can return a mapping
     * that belongs to another table.
     */
    public ServerLocalItemId getItemByLocalId(String local_id) throws SQLException {
        QueryBuilder<ServerLocalItemId, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("local_id", local_id);
        PreparedQuery<ServerLocalItemId> preparedQuery = queryBuilder.prepare();
        ArrayList<ServerLocalItemId> goalList = (ArrayList<ServerLocalItemId>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }

    /**
     * Both conditions must hold; for example, server id "42" with table "Patient" does not match a
     * row for "42" in another table.
     */
    public ServerLocalItemId getItemByServerId(String server_id, String tableName) throws SQLException {
        QueryBuilder<ServerLocalItemId, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("server_id", server_id)
                .and().eq("table_name", tableName);
        PreparedQuery<ServerLocalItemId> preparedQuery = queryBuilder.prepare();
        ArrayList<ServerLocalItemId> goalList = (ArrayList<ServerLocalItemId>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;

    }

    public ServerLocalItemId getItemByLocalId(String local_id, String tableName) throws SQLException {
        QueryBuilder<ServerLocalItemId, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("local_id", local_id)
                .and().eq("table_name", tableName);
        PreparedQuery<ServerLocalItemId> preparedQuery = queryBuilder.prepare();
        ArrayList<ServerLocalItemId> goalList = (ArrayList<ServerLocalItemId>) query(preparedQuery);

        return goalList.size() != 0 ? goalList.get(0) : null;
    }

    /**
     * Returns every mapping for one table, or an empty list when there are none.
     */
    public List<ServerLocalItemId> getItemsByTableName(String tableName) throws SQLException {

        QueryBuilder<ServerLocalItemId, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("table_name", tableName);

        PreparedQuery<ServerLocalItemId> preparedQuery = queryBuilder.prepare();
        ArrayList<ServerLocalItemId> goalList = (ArrayList<ServerLocalItemId>) query(preparedQuery);

        return goalList;
    }

}
