/*
 * Declares an empty final class that has no fields, methods or constructors.
 */
package com.alvilin.music;

public final class MusicDefaults {
}
