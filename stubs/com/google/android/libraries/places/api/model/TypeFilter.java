// Stand-in for Google's Places type filter: limits predictions to one kind of place.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
