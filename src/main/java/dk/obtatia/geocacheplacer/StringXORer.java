/*
 * Declares an empty public class with no fields or methods.
 */
package dk.obtatia.geocacheplacer;

public class StringXORer {
}
