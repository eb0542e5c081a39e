/*
 * Carries a category in the form the server exchanges. It is built empty, or from a local Category
 * or OutlayCategory, and OutlayCategory's constructor reads it back into a row.
 */
package tech.ralrera.drblog.rest;

import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.OutlayCategory;

/**
 * A category as the server sends and takes it: category_type 1 is a Category, 2 an
 * OutlayCategory.
 */
public class CategoryBody {
    private int id;

    private int user_group_id;

    /**
     * Text here, while OutlayCategory keeps an int. A local owner 7 travels as "7", and
     * OutlayCategory(CategoryBody) parses it back with Integer.valueOf.
     */
    private String user_id;

    private String name;

    private int category_type;

    private String code;

    public CategoryBody() {
    }

    /**
     * Copies title into name; id, type, owner, group and code are taken over as they are.
     */
    public CategoryBody(Category category) {
        this.id = category.getId();
        this.user_group_id = category.getUser_group_id();
        this.user_id = category.getUserId();
        this.name = category.getTitle();
        this.category_type = category.getCategory_type();
        this.code = category.getCode();
    }

    public CategoryBody(OutlayCategory category) {
        // getId returns an Integer that unboxes into the int id. getCategory_type passes on
        // whatever type the row holds, which is 2 unless it was changed.
        this.id = category.getId();
        this.user_group_id = category.getUser_group_id();
        this.user_id = category.getUserId();
        this.name = category.getTitle();
        this.category_type = category.getCategory_type();
        this.code = category.getCode();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_group_id() {
        return user_group_id;
    }

    public void setUser_group_id(int user_group_id) {
        this.user_group_id = user_group_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategory_type() {
        return category_type;
    }

    public void setCategory_type(int category_type) {
        this.category_type = category_type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
