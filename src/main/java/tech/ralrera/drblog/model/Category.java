/*
 * Maps one row of the ORMLite "categories" table and serves as a BaseItem. An instance is either
 * built empty or filled from a CategoryBody. Equality and hashing look only at id, code and title.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import tech.ralrera.drblog.rest.CategoryBody;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

@DatabaseTable(tableName = "categories")
public class Category implements BaseItem {
    public Category() {
    }

    /**
     * Copies id, code and name from the REST body and always sets the type to 1. The user id
     * arrives as text and is parsed with Integer.valueOf: "7" becomes 7, and non-numeric text
     * throws NumberFormatException.
     */
    public Category(CategoryBody categoryBody) {
        this.id = categoryBody.getId();
        this.code = categoryBody.getCode();
        this.title = categoryBody.getName();
        this.category_type = 1;
        this.user_id = Integer.valueOf(categoryBody.getUser_id());
        this.user_group_id = categoryBody.getUser_group_id();
    }

    public int getCategory_type() {
        return category_type;
    }

    public void setCategory_type(int category_type) {
        this.category_type = category_type;
    }

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    @DatabaseField(dataType = DataType.STRING)
    private String title;

    /**
     * The initializer gives 1 to objects built with the empty constructor as well, so every new
     * Category starts with type 1.
     */
    @DatabaseField(dataType = DataType.INTEGER)
    private int category_type = 1;

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_id;

    /**
     * Builds the string by concatenation, so user_id 5 gives "5".
     */
    @Override
    public String getUserId() {
        return user_id+"";
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    @DatabaseField(dataType = DataType.INTEGER)
    private int user_group_id;

    public int getUser_group_id() {
        return user_group_id;
    }

    public void setUser_group_id(int user_group_id) {
        this.user_group_id = user_group_id;
    }

    @DatabaseField(dataType = DataType.STRING)
    private String code;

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

    /**
     * Compares id, code and title only; category_type and the user ids do not affect equality. The
     * getClass check makes a subclass instance never equal to a Category.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        if (id != category.id) return false;
        if (code != null ? !code.equals(category.code) : category.code != null) return false;
        return title != null ? title.equals(category.title) : category.title == null;

    }

    /**
     * Uses the same three fields as equals, which keeps the two consistent. For id 3 with null
     * code and title, it returns 31*(31*3+0)+0 = 2883.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
