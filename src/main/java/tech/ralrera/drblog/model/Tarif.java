/*
 * Carries one tariff as plain text fields with no parsing or validation, so amounts and periods
 * stay exactly as they were received.
 */
package tech.ralrera.drblog.model;

/**
 * A tariff as listed by GET /tariff; every value is kept as the server's text.
 */
public class Tarif {
    /**
     * Even the id is text, so ids compare as strings.
     */
    private String id;
    private String amount;
    /**
     * period_days, period_months and trial have setters but no getters here, so they can be filled
     * but not read back through this class.
     */
    private String period_days;
    private String period_months;
    private String title;
    private String trial;
    private String valid_for;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPeriod_days(String period_days) {
        this.period_days = period_days;
    }

    public void setPeriod_months(String period_months) {
        this.period_months = period_months;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrial(String trial) {
        this.trial = trial;
    }

    public String getValid_for() {
        return valid_for;
    }

    public void setValid_for(String valid_for) {
        this.valid_for = valid_for;
    }
}
