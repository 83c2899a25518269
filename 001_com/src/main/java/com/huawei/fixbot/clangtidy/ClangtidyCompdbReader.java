/*
 * Reads a JSON compilation database from a stream one entry at a time with a Jackson streaming
 * parser, so the whole array is never held in memory. Each entry becomes a map from field name to
 * a string or a list of strings; other value kinds are not kept. The parser and last token persist
 * across calls, so successive calls return successive entries and the stream is read once. An
 * empty map means the array has ended, and null means parsing failed; both stop getCompdbItems.
 */
package com.huawei.fixbot.clangtidy;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class ClangtidyCompdbReader {

    private static final Logger log = LoggerFactory.getLogger(ClangtidyCompdbReader.class);

    private static ObjectMapper objMapper = new ObjectMapper();

    /**
     * Created lazily by createParser on the first getCompdbItem call and reused afterwards.
     */
    private JsonParser parser = null;

    private JsonToken token = null;
    private InputStream inputStream = null;

    public ClangtidyCompdbReader(InputStream compdbIs) {
        inputStream = compdbIs;
    }
    public Map<String, Object> getCompdbItem() {
        // The parser is created on the first call and reused. null comes back if it cannot be
        // created or if reading the next entry fails.
        if ((parser == null) && (createParser() == null)) {
            log.error("unable to init json parser!");
            return null;
        }

        return readItem();
    }
    /**
     * Returns at most num entries. Example: num=3 on a two-entry array returns two, because the
     * third call reads ']' and gets an empty map.
     */
    public List<Map<String, Object>> getCompdbItems(int num) {
        List<Map<String, Object>> items = new ArrayList<>();

        for (int i = 0; i < num; i++) {
            Map<String, Object> item = getCompdbItem();

            if ((item == null) || item.isEmpty()) {
                break;
            }

            items.add(item);
        }

        return items;
    }
    public  List<Map<String, Object>> getCompdbItems() {
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> item = getCompdbItem();

        while ((item != null) && !item.isEmpty()) {
            items.add(item);
            item = getCompdbItem();
        }

        return items;
    }
    private JsonParser createParser() {
        try {
            parser = objMapper.getJsonFactory().createJsonParser(inputStream);
            return parser;
        } catch (IOException ioe) {
            log.error(ioe.getMessage());
        }

        return null;
    }

    private Map<String, Object> readItem() {
        Map<String, Object> returnValue = new HashMap<String, Object>();
        try {
            // The first call consumes the opening '[' before the first '{'; later calls start
            // directly at '{' or the closing ']'.
            token = parser.nextToken(); // [ or {

            if (token == JsonToken.START_ARRAY) {
                token = parser.nextToken(); // {  or ]
            }

            // An empty map marks the end of the array.
            if (token == JsonToken.END_ARRAY) {
                return returnValue;
            }

            if (token == JsonToken.START_OBJECT) {
                while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
                    String name = null;
                    Object value = null;

                    if (token == JsonToken.FIELD_NAME) {
                        name = parser.getCurrentName();
                    }

                    // Moves onto the field's value; only arrays, collected as strings, and plain
                    // strings are stored.
                    token = parser.nextToken();

                    if (token == JsonToken.START_ARRAY) {
                        List<String> list = new ArrayList<String>();

                        while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
                            list.add(parser.getValueAsString());
                        }

                        value = list;
                    } else if (token == JsonToken.VALUE_STRING) {
                        value = parser.getValueAsString();
                    }

                    if ((name != null) && (value != null)) {
                        returnValue.put(name, value);
                    }
                }
            }
        } catch (IOException ioe) {
            log.error("compdb json parser error\uff1a" + ioe.getMessage());
            // Returning null makes both getCompdbItems loops stop with the entries read so far.
            return null;
        }
        return returnValue;
    }
}
