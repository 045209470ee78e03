// Stand-in for Play services' ApplicationMetadata; no member of it is used.
package com.google.android.gms.cast;

/**
 * Empty, unlike Play services' class, which carries the receiver app's id and name.
 */
public class ApplicationMetadata {
}
