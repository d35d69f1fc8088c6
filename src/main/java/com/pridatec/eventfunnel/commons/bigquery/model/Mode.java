/*
 * BigQuery column modes; BigQueryConverter maps a missing mode to NULLABLE.
 */
package com.pridatec.eventfunnel.commons.bigquery.model;

public enum Mode {
    NULLABLE,
    REQUIRED,
    REPEATED
}
