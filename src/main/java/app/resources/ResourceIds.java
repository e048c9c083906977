/*
 * Declares two integer constants named as resource ids; they have no behaviour of their own.
 */
package app.resources;

public final class ResourceIds {
    public static final int resourceIdFirst = 2131230981;
    public static final int resourceIdSecond = 2131230982;
}
