/*
 * Declares an empty public final class with no fields or behavior.
 */
package app.fentatro.test;

public final class Watch$$ExternalSyntheticBackportWithForwarding0 {}
