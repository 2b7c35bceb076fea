/*
 * Holds one resource id number in a public static field that any code can read or replace.
 */
package app.core;

public abstract class ResourceIds {
    public static int resourceId = 2131034192;
}
