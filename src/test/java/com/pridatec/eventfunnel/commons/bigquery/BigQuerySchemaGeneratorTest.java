/*
 * Tests BigQuerySchemaGenerator by feeding JSON record strings and comparing the schema, either as
 * compact JSON text or as a TableSchema, optionally merged with a current schema, and checks
 * SchemaNamePath's path list. The expected strings fix both key order (name, type, mode, fields)
 * and column order.
 */
package com.pridatec.eventfunnel.commons.bigquery;

import com.fasterxml.jackson.core.JsonParseException;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableSchema;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BigQuerySchemaGeneratorTest {
    private final BigQuerySchemaGenerator generator = new BigQuerySchemaGenerator().create();

    /**
     * Builds a column with no nested fields in the generator's compact form, with no spaces.
     */
    private static String column(String name, String type, String mode) {
        return "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"mode\":\"" + mode + "\"}";
    }

    @Test
    void generatesSchemaFromRecords() throws Exception {
        // Columns are unioned across records in first-seen order: id from both, user from the
        // first, tags from the second; an array of strings becomes STRING with mode REPEATED.
        String[] records = {"{\"id\":1,\"user\":{\"age\":30}}", "{\"id\":2,\"tags\":[\"a\",\"b\"]}"};

        assertEquals("[" + column("id", "INTEGER", "NULLABLE") + ","
                        + "{\"name\":\"user\",\"type\":\"RECORD\",\"mode\":\"NULLABLE\",\"fields\":[" + column("age", "INTEGER", "NULLABLE") + "]},"
                        + column("tags", "STRING", "REPEATED") + "]",
                generator.generateSchemaAsString(records));
        // Index 1 is user, because id was seen first.
        TableFieldSchema user = generator.generateSchemaAsTableSchema(records).getFields().get(1);
        assertEquals("RECORD", user.getType());
        assertEquals("age", user.getFields().get(0).getName());
    }

    @Test
    void patchesCurrentSchemaWithNewColumns() throws Exception {
        String[] records = {"{\"id\":1.5,\"name\":\"a\"}"};
        // The record holds 1.5 for id, yet id stays INTEGER REQUIRED, so existing columns keep
        // their type and mode and new ones come after them.
        TableSchema current = new TableSchema().setFields(List.of(new TableFieldSchema().setName("id").setType("INTEGER").setMode("REQUIRED")));

        assertEquals("[" + column("id", "INTEGER", "REQUIRED") + "," + column("name", "STRING", "NULLABLE") + "]",
                generator.generateSchemaAsString(records, current));
        assertEquals("name", generator.generateSchemaAsTableSchema(records, current).getFields().get(1).getName());
    }

    @Test
    void listsColumnPathsAtEveryDepth() {
        // Column a has no mode; paths come depth-first, each parent before its children.
        String schema = "[{\"name\":\"a\",\"type\":\"RECORD\",\"fields\":[" + column("b", "STRING", "NULLABLE") + "]}," + column("c", "BOOLEAN", "NULLABLE") + "]";

        assertEquals(List.of("$.a", "$.a.b", "$.c"), SchemaNamePath.getPathList(schema));
    }

    @Test
    void choosesBestTypeAcrossRecords() throws Exception {
        // Traced per column: n is null then true, giving BOOLEAN; f is 1 then 2.5, giving FLOAT; s
        // is 1 then "x", giving STRING; e is an empty array then null, both NULL, giving STRING,
        // and stays NULLABLE.
        String[] records = {"{\"n\":null,\"f\":1,\"s\":1,\"e\":[]}", "{\"n\":true,\"f\":2.5,\"s\":\"x\",\"e\":null}"};

        assertEquals("[" + column("n", "BOOLEAN", "NULLABLE") + "," + column("f", "FLOAT", "NULLABLE") + ","
                        + column("s", "STRING", "NULLABLE") + "," + column("e", "STRING", "NULLABLE") + "]",
                generator.generateSchemaAsString(records));
        // A later non-empty array makes e REPEATED even though the first record held null.
        assertEquals("[" + column("e", "STRING", "REPEATED") + "]", generator.generateSchemaAsString(new String[]{"{\"e\":null}", "{\"e\":[\"x\"]}"}));
    }

    @Test
    void mergesNestedFields() throws Exception {
        // The items array holds objects with different keys, which merge into one REPEATED RECORD
        // holding both sku and qty.
        String[] records = {"{\"items\":[{\"sku\":\"a\"},{\"qty\":2}],\"user\":{\"age\":30,\"country\":\"NL\"}}"};
        // The current age column has no mode and the type STRING, unlike the record's 30.
        String current = "[{\"name\":\"user\",\"type\":\"RECORD\",\"fields\":[{\"name\":\"age\",\"type\":\"STRING\"}]}]";

        assertEquals("[{\"name\":\"items\",\"type\":\"RECORD\",\"mode\":\"REPEATED\",\"fields\":["
                        + column("sku", "STRING", "NULLABLE") + "," + column("qty", "INTEGER", "NULLABLE") + "]},"
                        + "{\"name\":\"user\",\"type\":\"RECORD\",\"mode\":\"NULLABLE\",\"fields\":["
                        + column("age", "INTEGER", "NULLABLE") + "," + column("country", "STRING", "NULLABLE") + "]}]",
                generator.generateSchemaAsString(records));
        // With a current schema, user comes first and age keeps STRING from it while gaining mode
        // NULLABLE; the new items column is appended.
        assertEquals("[{\"name\":\"user\",\"type\":\"RECORD\",\"mode\":\"NULLABLE\",\"fields\":["
                        + column("age", "STRING", "NULLABLE") + "," + column("country", "STRING", "NULLABLE") + "]},"
                        + "{\"name\":\"items\",\"type\":\"RECORD\",\"mode\":\"REPEATED\",\"fields\":["
                        + column("sku", "STRING", "NULLABLE") + "," + column("qty", "INTEGER", "NULLABLE") + "]}]",
                generator.generateSchemaAsString(records, current));
        // Types merge across array elements too: qty 2 and 2.5 give FLOAT, and t as [] then ["x"]
        // gives STRING REPEATED.
        assertEquals("[{\"name\":\"items\",\"type\":\"RECORD\",\"mode\":\"REPEATED\",\"fields\":[" + column("qty", "FLOAT", "NULLABLE") + "," + column("t", "STRING", "REPEATED") + "]}]",
                generator.generateSchemaAsString(new String[]{"{\"items\":[{\"qty\":2,\"t\":[]},{\"qty\":2.5,\"t\":[\"x\"]}]}"}));
    }

    @Test
    void rejectsRecordThatIsNotJson() {
        // Input that is not JSON surfaces as Jackson's JsonParseException.
        assertThrows(JsonParseException.class, () -> generator.generateSchemaAsString(new String[]{"not json"}));
    }
}
