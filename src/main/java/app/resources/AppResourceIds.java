/*
 * Holds the resource id that TextResolver reads to get the plural category key for a quantity.
 */
package app.resources;

public final class AppResourceIds {
    public static final int pluralCategory = 2131623936;
}
