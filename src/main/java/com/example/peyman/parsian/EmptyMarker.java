/*
 * Declares an empty package-private interface with no members.
 */
package com.example.peyman.parsian;

interface EmptyMarker {
}
