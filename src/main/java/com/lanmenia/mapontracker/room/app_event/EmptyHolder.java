/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanmenia.mapontracker.room.app_event;

public final class EmptyHolder {
}
