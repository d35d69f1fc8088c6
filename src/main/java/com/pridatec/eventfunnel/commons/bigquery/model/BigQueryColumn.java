/*
 * Holds one BigQuery schema column: a fixed name, a type and mode that setters can change later,
 * and an optional list of nested columns. BigQueryConverter builds these from TableFieldSchema
 * objects and converts them back.
 */
package com.pridatec.eventfunnel.commons.bigquery.model;

import java.util.List;

/**
 * A column of a BigQuery schema; Gson writes it in BigQuery's JSON schema form.
 */
public class BigQueryColumn {
    private String name;
    private Type type;
    private Mode mode;
    /**
     * Stays null until setFields is called; BigQueryConverter converts nested columns only when
     * this is non-null.
     */
    private List<BigQueryColumn> fields;

    public BigQueryColumn(String name, Type type, Mode mode) {
        this.name = name;
        this.type = type;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public List<BigQueryColumn> getFields() {
        return fields;
    }

    public void setFields(List<BigQueryColumn> fields) {
        this.fields = fields;
    }
}
