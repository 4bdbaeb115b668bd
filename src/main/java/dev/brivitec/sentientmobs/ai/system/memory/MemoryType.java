/*
 * Declares an enum with exactly two constants, SHORT_TERM and LONG_TERM.
 */
package dev.brivitec.sentientmobs.ai.system.memory;

public enum MemoryType {
    SHORT_TERM,
    LONG_TERM
}
