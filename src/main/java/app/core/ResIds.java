/*
 * Holds one mutable static resource id, named for a theme, that other code reads or reassigns.
 */
package app.core;

public abstract class ResIds {
    public static int themeResId = 2131034192;
}
