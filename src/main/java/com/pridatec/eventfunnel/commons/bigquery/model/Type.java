package com.pridatec.eventfunnel.commons.bigquery.model;

/**
 * Column types as BigQuery's API names them. NULL stands for a JSON null value and is
 * replaced by a real type before a schema is returned.
 */
public enum Type {
    STRING,
    BYTES,
    INTEGER,
    /**
     * Aliases such as INT64 and BOOL let Type.valueOf accept either spelling from a read schema.
     */
    INT64,
    FLOAT,
    FLOAT64,
    NUMERIC,
    BIGNUMERIC,
    BOOLEAN,
    BOOL,
    TIMESTAMP,
    DATE,
    TIME,
    DATETIME,
    GEOGRAPHY,
    JSON,
    RANGE,
    RECORD,
    STRUCT,
    NULL
}
