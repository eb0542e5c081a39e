/*
 * Shared view of money records: a type code plus display-ready text fields.
 */
package tech.ralrera.drblog.model;

public interface FinanceTransactions {
    int getType();
    String getSumString();
    String getToCardString();
    String getDateString();
    String getFromCardString();
    String getCommentString();
}
