/*
 * Carries a procedure in the form the server exchanges. It is built empty, or from a local Option
 * or OutlayOption, and OutlayOption's constructor reads it back into a row. Both copying
 * constructors map the same fields the same way, with title becoming name.
 */
package tech.ralrera.drblog.rest;

import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.OutlayOption;

/**
 * A procedure as the server sends and takes it. category_id is the server id of its category; the
 * constructors copy the local one, which the sync code replaces before sending.
 */
public class ProcedureBody {
    private int id;

    private int user_group_id;

    private int user_id;

    private String name;

    /**
     * setCategory_id is where the server category id goes in; nothing in this class translates it.
     */
    private int category_id;

    private String code;

    /**
     * The price is text on both sides, so no rounding or number format applies.
     */
    private String price;

    public ProcedureBody() {
    }

    public ProcedureBody(Option option) {
        this.id = option.getId();
        this.user_group_id = option.getUser_group_id();
        this.user_id = option.getUser_id();
        this.name = option.getTitle();
        this.category_id = option.getCategory_id();
        this.code = option.getCode();
        this.price = option.getPrice();
    }

    public ProcedureBody(OutlayOption option) {
        // getId unboxes its Integer into the int id, so the local row id goes out unless the
        // caller sets another one with setId.
        this.id = option.getId();
        this.user_group_id = option.getUser_group_id();
        this.user_id = option.getUser_id();
        this.name = option.getTitle();
        this.category_id = option.getCategory_id();
        this.code = option.getCode();
        this.price = option.getPrice();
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

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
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
}
