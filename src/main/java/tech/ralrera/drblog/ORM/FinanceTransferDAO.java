/*
 * Reads the finance transfer table: all rows, or one row by id. It extends BaseDaoImpl directly
 * rather than ItemDAO, so it has no user filter and no server-id mapping.
 */
package tech.ralrera.drblog.ORM;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import tech.ralrera.drblog.model.FinanceTransfer;

public class FinanceTransferDAO extends BaseDaoImpl<FinanceTransfer, Integer> {

    protected FinanceTransferDAO(ConnectionSource connectionSource, Class<FinanceTransfer> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<FinanceTransfer> getAllFinanceTransfers() throws SQLException {

        return queryForAll();

    }

    public FinanceTransfer getFinanceTransferById(Integer id) throws SQLException {
        QueryBuilder<FinanceTransfer, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<FinanceTransfer> preparedQuery = queryBuilder.prepare();
        // Returns null when no row has this id, like the other DAOs' id lookups.
        List<FinanceTransfer> goalList = query(preparedQuery);

        // With several matches only the first is returned.
        return goalList.size() != 0 ? goalList.get(0) : null;
    }
}
