/*
 * Maps one applied Option, a procedure with count and amount, to the ORMLite table
 * "maked_options_table", and serves as a BaseItem. The Option constructor snapshots the option's
 * id, title, price, code and owner ids. The transient option field is not what getOption returns:
 * getOption reloads the Option from the database by procedure_id each time. setCount depends on
 * that lookup to recompute amount as price times count. Price is kept as text and parsed to a
 * double wherever arithmetic is needed.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

@DatabaseTable(tableName = "maked_options_table")
public class MakedOption implements BaseItem{

    /**
     * The option's id is stored as text in procedure_id, which getOption later parses back. The
     * price is parsed with Double.parseDouble, so a non-numeric price throws NumberFormatException
     * and a null one throws NullPointerException. count starts at 1, so amount equals one unit's
     * price.
     */
    public MakedOption(Option option) {
        this.option = option;
        procedure_id = option.getId() + "";
        this.amount = Double.parseDouble(option.getPrice());
        this.name = option.getTitle();
        this.price = option.getPrice();
        this.code = option.getCode();
        this.user_group_id = option.getUser_group_id();
        this.user_id = option.getUser_id();
    }

    /**
     * Defaults to 0; only its setter changes it.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int procedure_type = 0;

    public int getProcedure_type() {
        return procedure_type;
    }

    public void setProcedure_type(int procedure_type) {
        this.procedure_type = procedure_type;
    }

    @DatabaseField(dataType = DataType.INTEGER)
    private int visit_id;
    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;
    /**
     * Stores the option id as a string; getOption needs it to parse as an int or the lookup yields
     * null.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String procedure_id;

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

    /**
     * Starts at 1. setCount is the path that keeps amount in step with it.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int count = 1;

    private Option option;

    /**
     * Holds the line total, price times count, not the unit price.
     */
    @DatabaseField(dataType = DataType.DOUBLE)
    private double amount;
    @DatabaseField(dataType = DataType.STRING)
    private String name;
    @DatabaseField(dataType = DataType.STRING)
    private String price;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_group_id;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getUserId() {
        return getUser_id() + "";
    }

    /**
     * ORMLite builds loaded rows through this no-argument constructor, leaving procedure_id null
     * until the stored value is filled in.
     */
    public MakedOption() {
    }

    @DatabaseField(dataType = DataType.STRING)
    private String code;

    public void setOption(Option option) {
        this.option = option;
    }

    /**
     * Sets amount directly without touching count, so the two can disagree after this call.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getProcedure_id() {
        return procedure_id;
    }

    public void setProcedure_id(String procedure_id) {
        this.procedure_id = procedure_id;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getAmount() {
        return amount;
    }

    public int getCount() {
        return count;
    }

    /**
     * Updates count, then recomputes amount from the option's current database price. For a price
     * of "250" and a count of 3, amount becomes 750.0. If the lookup returns null, count changes
     * but amount keeps its old value. Each call queries the database twice, once per getOption
     * call.
     */
    public void setCount(int count) {
        this.count = count;
        if (getOption() != null) {
            // Uses the price from the freshly loaded Option, not this object's price field, so a
            // price changed in the database shows up here.
            this.amount = Double.parseDouble(getOption().getPrice()) * count;
        }
    }

    /**
     * Parses procedure_id with Integer.valueOf and fetches the Option through the DAO. A null or
     * non-numeric id, an SQLException or any other exception is printed, and null is returned.
     */
    public Option getOption() {
        Option option = null;
        try {
            option = HelperFactory.getHelper().getOptionDAO().getOptionById(Integer.valueOf(procedure_id));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return option;
    }
}
