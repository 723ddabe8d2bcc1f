/*
 * Gson adapter that writes a Date as its epoch milliseconds, handing the long to the context so it
 * comes out as a plain JSON number.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class JsonDateSerializer implements JsonSerializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        return context.serialize(src.getTime());
    }
}
