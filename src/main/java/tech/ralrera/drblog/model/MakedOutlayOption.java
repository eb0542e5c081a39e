/*
 * Records one outlay line of a visit as an ORMLite row. At creation it copies an OutlayOption's
 * title, price, code and owner ids, so the row keeps its own name and price. procedure_id holds
 * the option's id as text and is the only stored link back to it. getOption reloads the option
 * from the database by that id on each call. setCount multiplies that reloaded price by the count,
 * so amount follows the stored option's current price rather than the copied one.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * One outlay recorded against a visit, stored in "maked_outlay_options_table". procedure_id names a
 * local OutlayOption row.
 */
@DatabaseTable(tableName = "maked_outlay_options_table")
public class MakedOutlayOption implements BaseItem{

    /**
     * amount starts at one unit's price because count defaults to 1. A price that is not a number
     * makes Double.parseDouble throw NumberFormatException here.
     */
    public MakedOutlayOption(OutlayOption option) {
        this.option = option;
        procedure_id = option.getId() + "";
        this.amount = Double.parseDouble(option.getPrice());
        this.name = option.getTitle();
        this.price = option.getPrice();
        this.code = option.getCode();
        this.user_group_id = option.getUser_group_id();
        this.user_id = option.getUser_id();
    }

    @DatabaseField(dataType = DataType.INTEGER)
    private int procedure_type = 1;

    @DatabaseField(dataType = DataType.INTEGER)
    private int visit_id;
    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;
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
     * Defaults to 1, matching the single-unit amount the constructor sets.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int count = 1;

    /**
     * Has no DatabaseField annotation, so it is not persisted and is null on rows read from the
     * database.
     */
    private OutlayOption option;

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
     * Used when reading rows; procedure_id stays null until it is set.
     */
    public MakedOutlayOption() {
    }

    @DatabaseField(dataType = DataType.STRING)
    private String code;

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

    public void setCount(int count) {
        // The count is stored even when no option is found, and amount then keeps its old value.
        this.count = count;
        if (getOption() != null) {
            // E.g. a price of "250" and a count of 3 give an amount of 750.0.
            this.amount = Double.parseDouble(getOption().getPrice()) * count;
        }
    }

    public OutlayOption getOption() {
        OutlayOption option = null;
        try {
            // Integer.valueOf throws NumberFormatException for a null or non-numeric procedure_id.
            // The general catch turns that into a null result, as with a database error.
            option = HelperFactory.getHelper().getOutlayOptionDAO().getOutlayOptionById(Integer.valueOf(procedure_id));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return option;
    }
}
