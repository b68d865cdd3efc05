/*
 * Wraps Gson's adapter for every type, so that writing an object first checks its @RequiredNonNull
 * fields and throws IllegalArgumentException on a missing value. Reading passes through unchecked.
 */
package uk.co.beldanor.lib.networking;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

class RequiredKeyAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Passing this factory returns the next adapter in line, so the wrapper does not wrap
        // itself endlessly.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // Here we will invoke the validation logic
                if (value != null) {
                    // getDeclaredFields covers only fields declared on the runtime class, not
                    // inherited ones. Nested objects are checked too, because Gson fetches their
                    // adapters through this factory as well.
                    for (Field field : value.getClass().getDeclaredFields()) {
                        if (field.isAnnotationPresent(RequiredNonNull.class)) {
                            validateNullValue(value, field);
                        }
                    }
                }
                delegate.write(out, value);
            }

            private <T> void validateNullValue(T value, Field field) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                Object fieldValue;
                try {
                    fieldValue = field.get(value);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
                // Primitives count as missing when they hold their default: a boolean false, or a
                // number equal to 0. So an int 0 or a double 0.0 throws with the message "... is
                // null". A char is not a Number and always passes.
                if ((type.equals(boolean.class) && Boolean.FALSE.equals(fieldValue))
                        || (type.isPrimitive() && fieldValue instanceof Number
                                && ((Number) fieldValue).doubleValue() == 0d)) {
                    throw new IllegalArgumentException(field + " is null");
                }
                if (!type.isPrimitive() && fieldValue == null) {
                    throw new IllegalArgumentException(field + " is null");
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return delegate.read(in);
            }
        };
    }

}
