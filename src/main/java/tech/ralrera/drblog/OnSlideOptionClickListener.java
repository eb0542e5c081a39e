/*
 * Callbacks for a list row's actions: tap, remove, edit with its GrandAdapter, and a checkbox
 * toggle.
 */
package tech.ralrera.drblog;

import tech.ralrera.drblog.adapter.GrandAdapter;

public interface OnSlideOptionClickListener {

    void onItemClick(Object option);
    void onClickRemove(Object option);
    void onClickEdit(Object option, GrandAdapter adapter);
    void onCheckedChangeListener(boolean checked, Object option);

}
