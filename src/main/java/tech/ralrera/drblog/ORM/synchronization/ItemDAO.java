package tech.ralrera.drblog.ORM.synchronization;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for the ORMLite DAOs used in synchronization. Subclasses supply lookups by numeric id, by
 * key and by user id, plus a bulk save.
 */
public abstract  class ItemDAO <K, ID> extends BaseDaoImpl<K, ID> {
    
    protected ItemDAO( ConnectionSource connectionSource, Class<K> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public abstract List<K> getItems() throws SQLException;

    public abstract List<K> getItems(String user_id) throws SQLException;

    public abstract K getItemById(int id) throws SQLException;

    public abstract K getItemByKey(String key) throws SQLException;

    public abstract void saveListItems(LinkedList<K> list) throws SQLException;
    
}
