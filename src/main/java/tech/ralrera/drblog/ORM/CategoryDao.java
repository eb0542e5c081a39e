/*
 * Gives the category table the ItemDAO operations: all rows, a user's rows, lookup by id, and
 * saving a list received with server ids. saveListItems looks up each category's server id in the
 * ServerLocalItemId table. It updates the mapped local row when that row still exists, and
 * otherwise creates the row and records a new mapping.
 */
package tech.ralrera.drblog.ORM;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tech.ralrera.drblog.ORM.synchronization.ItemDAO;
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

public class CategoryDao extends ItemDAO<Category, Integer> {
    protected CategoryDao(ConnectionSource connectionSource, Class<Category> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<Category> getItems() throws SQLException {
        return getAllCategoryes();
    }

    @Override
    public List<Category> getItems(String user_id) throws SQLException {
        QueryBuilder<Category, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<Category> preparedQuery = queryBuilder.prepare();
        ArrayList<Category> goalList = (ArrayList<Category>) query(preparedQuery);
        return goalList;
    }

    @Override
    public Category getItemById(int id) throws SQLException {
        return getCategoryById(id);
    }

    @Override
    public Category getItemByKey(String key) throws SQLException {
        // Returns null for every key.
        return null;
    }

    @Override
    public void saveListItems(LinkedList<Category> listItems) throws SQLException {
        for (int i = 0; i < listItems.size(); i++) {

            ServerLocalItemId idMap = HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(listItems.get(i).getId() + ""
                    , Category.class.getSimpleName());
            Category category;

            // getItemById confirms the mapped local row still exists; if it was removed, a new row
            // and a second mapping entry for the same server id are created.
            if (idMap != null && getItemById(idMap.getLocal_id()) != null) {
                category = listItems.get(i);
                category.setId(idMap.getLocal_id());
                HelperFactory.getHelper().getCategoryDao().update(category);
            } else {
                category = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                idTable.setTable_name(Category.class.getSimpleName());
                // The server id is taken before create, because the local id is then read back
                // from the same id field.
                idTable.setServer_id(category.getId());
                HelperFactory.getHelper().getCategoryDao().create(category);
                idTable.setLocal_id(category.getId());
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            }
        }
    }

    public List<Category> getAllCategoryes() throws SQLException {
        return queryForAll();
    }

    public Category getCategoryById(Integer id) throws SQLException {
        QueryBuilder<Category, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<Category> preparedQuery = queryBuilder.prepare();
        ArrayList<Category> goalList = (ArrayList<Category>) query(preparedQuery);
        // No match gives null; otherwise the first matching row is returned.
        return goalList.size() == 0 ? null : goalList.get(0);
    }
}
