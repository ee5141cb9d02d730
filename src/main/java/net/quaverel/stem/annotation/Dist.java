/*
 * The three sides a type, method or field can be limited to through OnlyIn.
 */
package net.quaverel.stem.annotation;

/**
 * Distribution types.
 */
public enum Dist {
    UNKNOWN,
    CLIENT,
    SERVER
}
