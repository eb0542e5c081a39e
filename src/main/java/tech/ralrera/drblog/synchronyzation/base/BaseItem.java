package tech.ralrera.drblog.synchronyzation.base;

/**
 * A synced model: its local id and the id of the user it belongs to.
 */
public interface BaseItem {
    Integer getId();

    String getUserId();
}
