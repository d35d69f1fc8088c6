/*
 * Converts schemas between BigQuery's JSON text, the API's TableFieldSchema and BigQueryColumn.
 * The two list conversions mirror each other: type and mode cross as enum names, and nested fields
 * are converted recursively only when non-null.
 */
package com.pridatec.eventfunnel.commons.bigquery.util;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.pridatec.eventfunnel.commons.bigquery.model.BigQueryColumn;
import com.pridatec.eventfunnel.commons.bigquery.model.Mode;
import com.pridatec.eventfunnel.commons.bigquery.model.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BigQueryConverter {

    /**
     * Reads a schema in BigQuery's JSON form, an array of columns.
     */
    public static List<TableFieldSchema> toTableFieldSchemas(String json) throws IOException {
        // Copying the parsed collection into a new ArrayList gives the List return type.
        return new ArrayList<>(GsonFactory.getDefaultInstance().createJsonParser(json)
                .parseArray(ArrayList.class, TableFieldSchema.class));
    }

    public static List<TableFieldSchema> toTableFieldSchemas(List<BigQueryColumn> columns) {
        List<TableFieldSchema> fields = new ArrayList<>();
        for (BigQueryColumn c : columns) {
            // A null type or mode makes name() throw NullPointerException, so every column, nested
            // ones included, needs both set.
            TableFieldSchema f = new TableFieldSchema().setName(c.getName()).setType(c.getType().name()).setMode(c.getMode().name());
            if (c.getFields() != null) {
                // Recursion follows each RECORD column down to its leaves, one list per level.
                f.setFields(toTableFieldSchemas(c.getFields()));
            }
            fields.add(f);
        }
        return fields;
    }

    /**
     * A field without a mode is NULLABLE, as in BigQuery; a schema without fields gives no columns.
     */
    public static List<BigQueryColumn> toBigQueryColumns(List<TableFieldSchema> fields) {
        List<BigQueryColumn> columns = new ArrayList<>();
        if (fields == null) {
            return columns;
        }
        for (TableFieldSchema f : fields) {
            // Type.valueOf accepts only exact names of Type constants, for example "INTEGER" but
            // not "integer", and throws IllegalArgumentException otherwise; a field with no type
            // throws NullPointerException.
            BigQueryColumn c = new BigQueryColumn(f.getName(), Type.valueOf(f.getType()),
                    f.getMode() == null ? Mode.NULLABLE : Mode.valueOf(f.getMode()));
            if (f.getFields() != null) {
                c.setFields(toBigQueryColumns(f.getFields()));
            }
            columns.add(c);
        }
        return columns;
    }
}
