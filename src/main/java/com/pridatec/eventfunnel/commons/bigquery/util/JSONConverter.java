package com.pridatec.eventfunnel.commons.bigquery.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;

public class JSONConverter {
    /**
     * A single shared mapper; Jackson's ObjectMapper can be reused across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parses a JSON object keeping its keys in order: objects become LinkedHashMap, arrays ArrayList.
     */
    public static LinkedHashMap jsonToOrderedMap(String json) throws IOException {
        // Whole numbers come back as Integer, Long or BigInteger by size, and decimals as Double.
        return MAPPER.readValue(json, LinkedHashMap.class);
    }
}
