package tech.ralrera.drblog.rest;

import tech.ralrera.drblog.model.FinanceCard;

/**
 * A payment account as sent to the server, with the keys GET /payment-accounts gives back.
 */
public class PaymentAccountBody {
    private int id;
    private String name;
    private double balance;
    private int user_id;
    private int user_group_id;

    public PaymentAccountBody(FinanceCard card) {
        this.id = card.getId();
        this.name = card.getName();
        this.balance = card.getBalance();
        this.user_id = card.getUser_id();
        this.user_group_id = card.getUser_group_id();
    }
}
