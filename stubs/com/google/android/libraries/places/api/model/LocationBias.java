// Stand-in for Google's Places location bias: an area that search results should favour.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
