/*
 * Abstract ORMLite DAO base for records matched by a local id and a server id, both passed as
 * strings; subclasses supply a full listing and one lookup by each id.
 */
package tech.ralrera.drblog.ORM.synchronization;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public abstract class ItemIdDAO<K, ID> extends BaseDaoImpl<K, ID> {
    protected ItemIdDAO(ConnectionSource connectionSource, Class<K> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public abstract List<K> getAllItems() throws SQLException;

    public abstract K getItemByLocalId(String local_id) throws SQLException;

    public abstract K getItemByServerId(String server_id) throws SQLException;
}
