/*
 * Holds one patient as an ORMLite row whose columns, apart from the generated integer id, are all
 * text, including the owner and group ids. Values go in and out unchanged through plain accessors,
 * and PatientRequest copies them into an upload body. getFullName is the only method that derives
 * a value, joining the name parts into one string.
 */
package tech.ralrera.drblog.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * Patient row stored in the "patients" table. bithday is "yyyy-MM-dd" and created_at holds epoch
 * seconds as text.
 */
@DatabaseTable(tableName = "patients")
public class Patient implements BaseItem {

    @DatabaseField(generatedId = true, dataType = DataType.INTEGER)
    private int id;

    /**
     * Kept as text, unlike the int owner ids of the category and procedure rows. getUserId returns
     * it as stored, so it is null when it was never set.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String user_id;

    @DatabaseField(dataType = DataType.STRING)
    private String user_group_id;

    @DatabaseField(dataType = DataType.STRING)
    private String card_number;

    @DatabaseField(dataType = DataType.STRING)
    private String first_name;

    @DatabaseField(dataType = DataType.STRING)
    private String middle_name;

    @DatabaseField(dataType = DataType.STRING)
    private String last_name;

    @DatabaseField(dataType = DataType.STRING)
    private String phone;

    @DatabaseField(dataType = DataType.STRING)
    private String email;

    @DatabaseField(dataType = DataType.STRING)
    private String posfession;

    @DatabaseField(dataType = DataType.STRING)
    private String node;

    @DatabaseField(dataType = DataType.STRING)
    private String bithday;

    /**
     * Nothing in this class parses this field or bithday, so a malformed value is stored and
     * returned as given.
     */
    @DatabaseField(dataType = DataType.STRING)
    private String created_at;

    @DatabaseField(dataType = DataType.STRING)
    private String updated_at;

    /**
     * The ORM needs this no-argument constructor to build the rows it reads; every field starts as
     * null or 0 until it is filled.
     */
    public Patient() {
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
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_group_id() {
        return user_group_id;
    }

    public void setUser_group_id(String user_group_id) {
        this.user_group_id = user_group_id;
    }

    public String getCard_number() {
        return card_number;
    }

    public void setCard_number(String card_number) {
        this.card_number = card_number;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPosfession() {
        return posfession;
    }

    public void setPosfession(String posfession) {
        this.posfession = posfession;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getBithday() {
        return bithday;
    }

    public void setBithday(String bithday) {
        this.bithday = bithday;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Last, first and middle name, separated by spaces; never null.
     */
    public String getFullName() {
        // Joins the non-empty parts in last, first, middle order, with one space placed only
        // between parts already appended, so no leading, trailing or doubled spaces appear. For
        // example, last "A", first "B" and middle null give "A B". With all three parts null or
        // empty, the result is the empty string.
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{last_name, first_name, middle_name}) {
            // Skips null and empty parts alike; a part made only of spaces is not empty and is
            // kept.
            if (part != null && !part.isEmpty()) {
                // Adds the separator before a part only when something already precedes it.
                if (name.length() > 0) name.append(" ");
                name.append(part);
            }
        }
        return name.toString();
    }
}
