/*
 * Seven plain event kinds, with no fields or behaviour.
 */
package uk.co.beldanor.lib.utils;

public enum Event {
    BOOKING, PLACE_SEARCH, PLACE_AUTOCOMPLETE, LOCATION, REVERSE_GEO, FAVOURITE_PICKUP, FAVOURITE_DESTINATION
}
