/*
 * Converts a RealmList of RealmString to and from a JSON array of plain strings for sGson in
 * ICabbiServiceProvider.
 */
package uk.co.beldanor.lib.networking;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmList;

import java.io.IOException;

import uk.co.beldanor.lib.db.account_models.RealmString;

class RealmStringListTypeAdapter extends TypeAdapter<RealmList<RealmString>> {

    /**
     * nullSafe makes a null list write as JSON null, and a JSON null read back as null.
     */
    static final TypeAdapter<RealmList<RealmString>> INSTANCE = new RealmStringListTypeAdapter().nullSafe();

    @Override
    public void write( JsonWriter out, RealmList<RealmString> value ) throws IOException {
        out.beginArray();
        for ( RealmString s : value ) {
            // A null getVal() is written as a JSON null element, which read then drops.
            out.value( s.getVal() );
        }

        out.endArray();
    }

    @Override
    public RealmList<RealmString> read( JsonReader in ) throws IOException {
        RealmList<RealmString> list = new RealmList<>();

        in.beginArray();
        while ( in.hasNext() ) {
            // Null elements are dropped, so ["a", null, "b"] reads as a two-item list.
            if ( in.peek() == JsonToken.NULL ) {
                in.nextNull();
            } else {
                RealmString str = new RealmString();
                str.setVal( in.nextString() );
                list.add( str );
            }
        }
        in.endArray();
        return list;
    }
}
