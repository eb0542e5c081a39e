/*
 * Abstract ORMLite DAO base whose subclasses list every stored record and fetch a single record by
 * user id, passed as a string.
 */
package tech.ralrera.drblog.ORM.synchronization;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public abstract class ItemUpdatedDAO<K, ID> extends BaseDaoImpl<K, ID> {

    protected ItemUpdatedDAO( ConnectionSource connectionSource, Class<K> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public abstract List<K> getAllItems() throws SQLException;

    public abstract K getItemByUserId(String user_id) throws SQLException;
}
