/*
 * Holds one outlay category as an ORMLite row and converts between that row and the server's
 * CategoryBody. The no-argument constructor lets the ORM build instances when it reads rows. The
 * CategoryBody constructor copies a downloaded category, and CategoryBody(OutlayCategory) turns a
 * row back into a body, so the two conversions form a round trip.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import tech.ralrera.drblog.rest.CategoryBody;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * Outlay category row stored in the "outlay_category" table. It is a category of type 2 on the
 * server.
 */
@DatabaseTable(tableName = "outlay_category")
public class OutlayCategory implements BaseItem {
    public OutlayCategory() {
    }

    /**
     * Forces category_type to 2 whatever the body holds. It parses the body's text user_id with
     * Integer.valueOf, so "7" becomes 7, while a null or non-numeric user_id throws
     * NumberFormatException.
     */
    public OutlayCategory(CategoryBody categoryBody) {
        this.id = categoryBody.getId();
        this.code = categoryBody.getCode();
        this.title = categoryBody.getName();
        this.category_type = 2;
        this.user_id = Integer.valueOf(categoryBody.getUser_id());
        this.user_group_id = categoryBody.getUser_group_id();
    }

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String title;

    @DatabaseField(dataType = DataType.INTEGER)
    private int category_type = 2;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_id;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_group_id;

    @DatabaseField(dataType = DataType.STRING)
    private String code;

    public int getCategory_type() {
        return category_type;
    }

    public void setCategory_type(int category_type) {
        this.category_type = category_type;
    }

    @Override
    public String getUserId() {
        // Turns the int into decimal text, so the result is never null; 7 gives "7".
        return user_id + "";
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
