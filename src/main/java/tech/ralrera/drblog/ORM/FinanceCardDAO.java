/*
 * Gives the finance card table the ItemDAO operations: all rows, a user's rows, lookup by id, and
 * saving a list received with server ids. saveListItems translates each card's server id through
 * the ServerLocalItemId table. It updates the mapped local row if it still exists, otherwise it
 * creates the card and a new mapping entry.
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
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.patients.ServerLocalItemId;

public class FinanceCardDAO extends ItemDAO<FinanceCard, Integer> {


    protected FinanceCardDAO(ConnectionSource connectionSource, Class<FinanceCard> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public List<FinanceCard> getItems() throws SQLException {
        return getAllFinanceCards();
    }

    @Override
    public List<FinanceCard> getItems(String user_id) throws SQLException {
        QueryBuilder<FinanceCard, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("user_id", user_id);
        PreparedQuery<FinanceCard> preparedQuery = queryBuilder.prepare();
        ArrayList<FinanceCard> goalList = (ArrayList<FinanceCard>) query(preparedQuery);
        return goalList;
    }

    @Override
    public FinanceCard getItemById(int id) throws SQLException {
        return getFinanceCardById(id);
    }

    @Override
    public FinanceCard getItemByKey(String key) throws SQLException {
        // Returns null for every key.
        return null;
    }

    @Override
    public void saveListItems(LinkedList<FinanceCard> listItems) throws SQLException {

        for (int i = 0; i <listItems.size() ; i++) {
            ServerLocalItemId idMap = HelperFactory.getHelper().getServerLocalIdDAO().getItemByServerId(listItems.get(i).getId() + ""
                    , FinanceCard.class.getSimpleName());

            FinanceCard card;
            // Example: server id 15 mapped to local 3 with row 3 present sets the card's id to 3
            // and updates it; with no mapping, or with row 3 deleted, a new card and a new mapping
            // are created.
            if (idMap != null && getItemById(idMap.getLocal_id()) != null) {
                card = listItems.get(i);
                card.setId(idMap.getLocal_id());
                HelperFactory.getHelper().getFinanceCardDAO().update(card);
            } else {
                card = listItems.get(i);
                ServerLocalItemId idTable = new ServerLocalItemId();
                idTable.setTable_name(FinanceCard.class.getSimpleName());
                // The server id must be recorded before create, since afterwards the same id field
                // is read as the local id.
                idTable.setServer_id(card.getId());
                HelperFactory.getHelper().getFinanceCardDAO().create(card);
                idTable.setLocal_id(card.getId());
                HelperFactory.getHelper().getServerLocalIdDAO().create(idTable);
            }
        }


    }

    public List<FinanceCard> getAllFinanceCards() throws SQLException {

        return queryForAll();

    }

    public FinanceCard getFinanceCardById(Integer id) throws SQLException {
        QueryBuilder<FinanceCard, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("id", id);
        PreparedQuery<FinanceCard> preparedQuery = queryBuilder.prepare();
        ArrayList<FinanceCard> goalList = (ArrayList<FinanceCard>) query(preparedQuery);
        // No match gives null; otherwise the first matching row is returned.
        return goalList.size() == 0 ? null : goalList.get(0);
    }

}
