/*
 * Maps a money transfer between two finance cards to the ORMLite "tranfer" table. The cards are
 * referenced only by their int ids. Through FinanceTransactions it gives display strings, and its
 * card strings are built by live database lookups through HelperFactory on each call. The sum,
 * debt and cash fields are ints, so amounts have no fractional part.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.HelperFactory;

@DatabaseTable(tableName = "tranfer")
public class FinanceTransfer implements FinanceTransactions{

    /**
     * The fields below are package-private rather than private, so classes in this package can
     * read and write them without the setters.
     */
    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    int id;

    @DatabaseField(dataType = DataType.INTEGER)
    int sum;
    @DatabaseField(dataType = DataType.INTEGER)
    int debt;
    @DatabaseField(dataType = DataType.INTEGER)
    int gottedCash;

    public int getSum() {
        return sum;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public int getDebt() {
        return debt;
    }

    public void setDebt(int debt) {
        this.debt = debt;
    }

    public int getGottedCash() {
        return gottedCash;
    }

    public void setGottedCash(int gottedCash) {
        this.gottedCash = gottedCash;
    }

    @DatabaseField(dataType = DataType.STRING)
    String comment;

    /**
     * toCardId and fromCardId are the keys passed to getFinanceCardById; the transfer holds no
     * card objects.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    int toCardId;

    @DatabaseField(dataType = DataType.INTEGER)
    int fromCardId;

    /**
     * Kept as text and returned unchanged by getDateString, so display depends on whatever format
     * was stored.
     */
    @DatabaseField(dataType = DataType.STRING)
    String date;


    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getToCardId() {
        return toCardId;
    }

    public void setToCardId(int toCardId) {
        this.toCardId = toCardId;
    }

    public int getFromCardId() {
        return fromCardId;
    }

    public void setFromCardId(int fromCardId) {
        this.fromCardId = fromCardId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int getType() {
        // Returns the fixed transfer code, which separates this class from Income among
        // FinanceTransactions.
        return Constants.TYPE_TRANSFER;
    }

    @Override
    public String getSumString() {
        // Appends the currency text without a space, so a sum of 500 shows as "500руб.".
        return sum + "руб.";
    }

    /**
     * Runs a database lookup on every call. It shows the card's balance as it is now, not at the
     * time of the transfer. It returns null if the card is gone or the query throws.
     */
    @Override
    public String getToCardString() {
        try {
            FinanceCard card = HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(toCardId);
            return card == null ? null : card.getName() + ": "+ card.getBalance() + "руб.";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getDateString() {
        return date;
    }

    /**
     * Same lookup and null rules as getToCardString, but for the source card.
     */
    @Override
    public String getFromCardString() {
        try {
            FinanceCard card = HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(fromCardId);
            return card == null ? null : card.getName() + ": "+ card.getBalance() + "руб.";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public String getCommentString() {
        return comment;
    }
}
