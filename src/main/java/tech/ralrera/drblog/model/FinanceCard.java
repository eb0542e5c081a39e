/*
 * Maps one payment account to an ORMLite row with a generated integer id, a name, a code, a
 * balance and owner and group ids. As a BaseItem it exposes getId, and getUserId gives the int
 * owner id as a string. Outgoing looks a card up by its id to print its name and balance.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * Payment account row stored in the "finance_card" table.
 */
@DatabaseTable(tableName = "finance_card")
public class FinanceCard implements BaseItem {

    /**
     * Filled in by ORMLite when the row is created, so it is 0 on a card that has not been saved.
     */
    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String code;

    @DatabaseField(dataType = DataType.DOUBLE)
    private double balance;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_group_id;

    /**
     * No-argument constructor that ORMLite needs to build objects when reading rows.
     */
    public FinanceCard() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getUserId() {
        // String form of the numeric owner id, e.g. 42 gives "42", and an unset owner gives "0".
        return user_id + "";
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        // Leaves out the owner and group ids.
        return "FinanceCard{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", balance=" + balance +
                '}';
    }
}
