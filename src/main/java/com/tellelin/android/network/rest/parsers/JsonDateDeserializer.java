/*
 * Gson adapter that reads a Date from a JSON number of epoch milliseconds, the inverse of
 * JsonDateSerializer.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

public class JsonDateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement jsonElement, Type typeOF,
                            JsonDeserializationContext context) {
        // For example, 1500 becomes a Date 1.5 seconds after the epoch.
        return new Date(jsonElement.getAsLong());
    }

}
