/*
 * Abstract class with one static method whose body is empty, so calling it has no effect.
 */
package app.core;

public abstract class NoOp {

    public static void doNothing() {
    }
}
