/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package tech.ralrera.drblog.model.interfaces;

public class ICategory {
}
