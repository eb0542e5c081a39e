/*
 * Maps one payment to the ORMLite "income" table. It serves both as a FinanceTransactions entry
 * for display and as a BaseItem. It holds amounts as doubles, plus links by id to a visit and to
 * the receiving payment account, which getToCardString resolves through a live database query. Its
 * text fields start as empty strings. clone copies the record but turns the literal text "null" in
 * comment, node or pay_at back into the empty default.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

@DatabaseTable(tableName = "income")
public class Income implements FinanceTransactions, BaseItem{
    /**
     * A plain int link to a visit; it is 0 until set.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int visit_id;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    /**
     * Kept as a double rather than a boolean, so any numeric value can be stored.
     */
    @DatabaseField(dataType = DataType.DOUBLE)
    private double is_paid;

    public double getIs_paid() {
        return is_paid;
    }

    public void setIs_paid(double is_paid) {
        this.is_paid = is_paid;
    }

    @DatabaseField(dataType = DataType.DOUBLE)
    private double discount;

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    /**
     * Defaults to 0 for new objects, and clone copies it across.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int payment_type = 0;

    public int getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(int payment_type) {
        this.payment_type = payment_type;
    }

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_id;

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPay_at() {
        return pay_at;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getUser_group_id() {
        return user_group_id;
    }

    public void setUser_group_id(int user_group_id) {
        this.user_group_id = user_group_id;
    }

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_group_id;
    String deleted;

    public void setPay_at(String pay_at) {
        this.pay_at = pay_at;
    }

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getUserId() {
        return getUser_id() + "";
    }

    @DatabaseField(dataType = DataType.DOUBLE)
    private double amount;

    @DatabaseField(dataType = DataType.DOUBLE)
    private double credit;

    @DatabaseField(dataType = DataType.DOUBLE)
    private double to_pay;

    /**
     * comment, pay_at and node start as "" because clone calls equals on each. A null in any of
     * them, whether from a setter or from a loaded row, makes clone throw NullPointerException.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String comment = "";
    @DatabaseField(dataType = DataType.STRING)
    private String pay_at = "";

    @DatabaseField(dataType = DataType.STRING)
    private String node = "";

    /**
     * The account id that getToCardString looks up; 0 is the default when unset.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int payment_account_id;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public double getTo_pay() {
        return to_pay;
    }

    public void setTo_pay(double to_pay) {
        this.to_pay = to_pay;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getPayment_account_id() {
        return payment_account_id;
    }

    public void setPayment_account_id(int payment_account_id) {
        this.payment_account_id = payment_account_id;
    }

    @Override
    public int getType() {
        return Constants.TYPE_INCOME;
    }

    @Override
    public String getSumString() {
        // Concatenates the double directly, so an amount of 1500 shows as "1500.0руб.".
        return amount + "руб.";
    }

    @Override
    public String getToCardString() {
        // Looks up the receiving account on each call. It returns null if the card is gone or the query
        // throws SQLException.
        try {
            FinanceCard card = HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(payment_account_id);
            return card == null ? null : card.getName() + ": "+ card.getBalance() + "руб.";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getDateString() {
        // The payment date string is used as the display date, unformatted.
        return pay_at;
    }

    /**
     * Always null: an income here has only a receiving account and no source card.
     */
    @Override
    public String getFromCardString() {
        return null;
    }

    @Override
    public String getCommentString() {
        return comment;
    }

    @Override
    public String toString() {
        // Omits discount, is_paid, node, visit_id, the user ids and payment_type.
        return "Income{" +
                "id=" + id +
                ", amount=" + amount +
                ", credit=" + credit +
                ", to_pay=" + to_pay +
                ", comment='" + comment + '\'' +
                ", payment_account_id=" + payment_account_id +
                ", pay_at='" + pay_at + '\'' +
                '}';
    }

    /**
     * Copies every persisted field, including id, so the copy maps to the same row. For comment,
     * node and pay_at, a stored literal "null" is not copied and the copy keeps "". For example, a
     * pay_at of "null" becomes "" in the clone.
     */
    public Income clone(){
        Income income = new Income();
        income.setAmount(amount);
        if (!comment.equals("null"))
            income.setComment(comment);
        income.setCredit(credit);
        income.setDiscount(discount);
        income.setId(id);
        income.setIs_paid(is_paid);

        if (!node.equals("null"))
            income.setNode(node);
        if (!pay_at.equals("null"))
            income.setPay_at(pay_at);

        income.setTo_pay(to_pay);
        income.setPayment_account_id(payment_account_id);
        income.setUser_group_id(user_group_id);
        income.setUser_id(user_id);
        income.setVisit_id(visit_id);
        income.setPayment_type(payment_type);
        return income;
    }
}
