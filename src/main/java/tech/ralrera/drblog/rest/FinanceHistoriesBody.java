/*
 * Flattens an Income or an Outgoing into one request body with the same set of fields. Both
 * constructors copy the same getters field by field, so a field added to one source must be added
 * to both constructors to appear in the body.
 */
package tech.ralrera.drblog.rest;

import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.Outgoing;

public class FinanceHistoriesBody{
    private int id;

    private double amount;

    private double credit;

    private double is_paid;

    private double discount;

    private double to_pay;

    /**
     * The empty-string initializers of comment, pay_at and node never survive, because both
     * constructors assign them the getter's result, even when that result is null; only visit_id
     * can keep its "".
     */
    private String comment = "";

    private int payment_account_id;

    private String pay_at = "";

    private int user_id;

    private int user_group_id;

    /**
     * Text rather than a number; stays empty unless the source visit id is positive.
     */
    private String visit_id = "";

    private String node = "";

    private int payment_type;

    public FinanceHistoriesBody(Income income) {
        this.id         = income.getId();
        this.amount     = income.getAmount();
        this.credit     = income.getCredit();
        this.is_paid    = income.getIs_paid();
        this.discount   = income.getDiscount();
        this.to_pay     = income.getTo_pay();
        this.comment    = income.getComment();
        this.payment_account_id = income.getPayment_account_id();
        this.pay_at     = income.getPay_at();
        this.user_id    = income.getUser_id();
        this.user_group_id = income.getUser_group_id();
        // Example: visit id 42 becomes "42". A visit id of 0 leaves visit_id empty, and so does
        // -1, which SyncHelper sets when no server visit mapping is found.
        if (income.getVisit_id() > 0)           this.visit_id = "" + income.getVisit_id();
        this.node       = income.getNode();
        this.payment_type = income.getPayment_type();
    }

    public FinanceHistoriesBody(Outgoing outgoing) {
        this.id         = outgoing.getId();
        this.amount     = outgoing.getAmount();
        this.credit     = outgoing.getCredit();
        this.is_paid    = outgoing.getIs_paid();
        this.discount   = outgoing.getDiscount();
        this.to_pay     = outgoing.getTo_pay();
        this.comment    = outgoing.getComment();
        this.payment_account_id = outgoing.getPayment_account_id();
        this.pay_at     = outgoing.getPay_at();
        this.user_id    = outgoing.getUser_id();
        this.user_group_id = outgoing.getUser_group_id();
        // Same positive-only rule as for Income.
        if (outgoing.getVisit_id() > 0)           this.visit_id = "" + outgoing.getVisit_id();
        this.node       = outgoing.getNode();
        this.payment_type = outgoing.getPayment_type();
    }
}
