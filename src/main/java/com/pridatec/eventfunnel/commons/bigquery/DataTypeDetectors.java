package com.pridatec.eventfunnel.commons.bigquery;

import com.pridatec.eventfunnel.commons.bigquery.model.Type;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Detects the BigQuery type of a JSON value, and the best type for a column across records.
 */
public class DataTypeDetectors {

    /**
     * Returns this unchanged, so calls can be chained.
     */
    public DataTypeDetectors usingDefaultTypeDetectors() {
        return this;
    }

    public DataTypeDetectors create() {
        return this;
    }

    public Type getDataType(Object value) {
        if (value == null) {
            return Type.NULL;
        } else if (value instanceof Boolean) {
            return Type.BOOLEAN;
        } else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return Type.INTEGER;
        } else if (value instanceof Number) {
            return Type.FLOAT;
        } else if (value instanceof Map) {
            return Type.RECORD;
        } else if (value instanceof List) {
            // An array takes the best type of its elements: [1, 2.5] gives FLOAT, [1, "x"] gives
            // STRING.
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                // NULL, so a non-empty array in another record can decide the type.
                return Type.NULL;
            }
            return determineBestType(list.stream().map(this::getDataType).collect(Collectors.toList()));
        }
        return Type.STRING;
    }

    /**
     * A null gives way to any other type; INTEGER with FLOAT is FLOAT; any other mix, or nothing but nulls, is STRING.
     */
    public Type determineBestType(List<Type> types) {
        // Nulls are dropped first, so [NULL, BOOLEAN] gives BOOLEAN and all nulls leave an empty
        // set, hence STRING.
        Set<Type> found = types.stream().filter(t -> t != Type.NULL).collect(Collectors.toSet());
        if (found.size() == 1) {
            return found.iterator().next();
        }
        if (found.equals(EnumSet.of(Type.INTEGER, Type.FLOAT))) {
            return Type.FLOAT;
        }
        return Type.STRING;
    }
}
