/*
 * Holds one outlay procedure as an ORMLite row. The ORM fills it through the no-argument
 * constructor, or it is built from a downloaded ProcedureBody, and ProcedureBody(OutlayOption)
 * turns it back into a body. The price stays as text exactly as the server sent it, and
 * category_id links the row to an OutlayCategory. clone gives a second holder of the same values,
 * so changes to the copy leave the original untouched.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import tech.ralrera.drblog.rest.ProcedureBody;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * Procedure row stored in the "outlay_option" table. category_id is the id of the local OutlayCategory row.
 */
@DatabaseTable(tableName = "outlay_option")
public class OutlayOption implements BaseItem {

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String title;

    @DatabaseField(dataType = DataType.STRING)
    private String code;

    @DatabaseField(dataType = DataType.STRING)
    private String price;

    /**
     * Must hold the local OutlayCategory id once the row is stored; right after the ProcedureBody
     * constructor it still holds the server's category id.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int category_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_group_id;

    public OutlayOption() {
    }

    /**
     * Built from a downloaded body; the id is the server id and category_id the server category id
     * until the caller replaces them.
     */
    public OutlayOption(ProcedureBody body) {
        this.id = body.getId();
        this.title = body.getName();
        this.code = body.getCode();
        // The price is copied as text with no parsing, so whatever number format the server used
        // is kept.
        this.price = body.getPrice();
        this.category_id = body.getCategory_id();
        this.user_id = body.getUser_id();
        this.user_group_id = body.getUser_group_id();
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
        // Decimal text of the int owner id, never null; getUser_id returns the same value as an
        // int.
        return user_id + "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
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

    /**
     * Field-by-field copy, id included, so the copy refers to the same row.
     */
    public OutlayOption clone() {
        // Builds the copy through the setters instead of Object.clone, so no Cloneable is needed
        // and no CloneNotSupportedException can arise. The String fields are shared references,
        // and since Strings cannot change, editing the copy through its setters never alters the
        // original.
        OutlayOption option = new OutlayOption();
        option.setId(id);
        option.setTitle(title);
        option.setCode(code);
        option.setPrice(price);
        option.setCategory_id(category_id);
        option.setUser_id(user_id);
        option.setUser_group_id(user_group_id);
        return option;
    }
}
