/*
 * Callback contract for announcing a discount change, an item data change or a list change.
 */
package tech.ralrera.drblog;

public interface OnChangeOptions {

    void onDiscountChanged();
    void onChangedData();
    void onChangedDataList();
}
