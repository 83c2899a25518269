/*
 * Gson adapter factory for two kinds of type. It handles java.util.Date and the enums of the SARIF
 * model package, and declines every other type. Enums are written with toString and read back by
 * exact text match; dates are written and read as Instant text. Each adapter is wrapped in
 * nullSafe, so a JSON null and a Java null pass through without reaching the adapter code.
 */
package com.huawei.codebot.framework.utils;

import com.contrastsecurity.sarif.SarifSchema210;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Gson form of SARIF 2.1.0 for the com.contrastsecurity.sarif model, whose own annotations are
 * Jackson's: its enums are written as their SARIF text (toString, e.g. "warning", "fail") and read
 * by matching that text, as their fromValue does; dates are ISO 8601 UTC, e.g.
 * "2026-12-17T02:00:50.123Z".
 */
public class SarifTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * The trailing dot means only classes inside that package or its subpackages match, not a
     * sibling package whose name merely starts the same way.
     */
    private static final String SARIF_PACKAGE = SarifSchema210.class.getPackage().getName() + ".";

    /**
     * Returning null makes Gson try its next factory, so all types except these keep their default
     * handling.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // An exact class comparison, so subclasses of Date are not matched and keep Gson's default
        // form.
        if (rawType == Date.class) {
            return (TypeAdapter<T>) new DateAdapter().nullSafe();
        }
        if (rawType.isEnum() && rawType.getName().startsWith(SARIF_PACKAGE)) {
            // A fresh adapter per enum type, holding that enum's constants for lookup.
            return (TypeAdapter<T>) new EnumAdapter(rawType.getEnumConstants()).nullSafe();
        }
        return null;
    }

    private static final class EnumAdapter extends TypeAdapter<Object> {
        private final Object[] constants;

        EnumAdapter(Object[] constants) {
            this.constants = constants;
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            // Writes the toString text, not the constant name; for the SARIF model enums this is
            // their schema text.
            out.value(value.toString());
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            // A linear scan of the enum's constants. Text that matches no constant throws, and the
            // exception names the JSON path, instead of yielding null.
            String text = in.nextString();
            for (Object constant : constants) {
                if (constant.toString().equals(text)) {
                    return constant;
                }
            }
            throw new JsonParseException("unknown SARIF value '" + text + "' at " + in.getPath());
        }
    }

    private static final class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Instant.toString writes UTC with a trailing Z and prints the fraction only when it
            // is non-zero.
            out.value(value.toInstant().toString());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String text = in.nextString();
            try {
                // Millisecond precision is kept because Date holds milliseconds. Text that
                // Instant.parse rejects is rethrown as a JsonParseException with the text and the
                // path.
                return Date.from(Instant.parse(text));
            } catch (DateTimeParseException e) {
                throw new JsonParseException("not an ISO 8601 UTC time '" + text + "' at " + in.getPath(), e);
            }
        }
    }
}
