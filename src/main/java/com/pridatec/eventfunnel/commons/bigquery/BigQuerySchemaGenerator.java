package com.pridatec.eventfunnel.commons.bigquery;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pridatec.eventfunnel.commons.bigquery.model.BigQueryColumn;
import com.pridatec.eventfunnel.commons.bigquery.model.Mode;
import com.pridatec.eventfunnel.commons.bigquery.model.Type;
import com.pridatec.eventfunnel.commons.bigquery.util.BigQueryConverter;
import com.pridatec.eventfunnel.commons.bigquery.util.JSONConverter;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigQuerySchemaGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(BigQuerySchemaGenerator.class);

    private Gson gsonSerializeNulls = new GsonBuilder().serializeNulls().create();
    private DataTypeDetectors typeDetectors = new DataTypeDetectors().usingDefaultTypeDetectors().create();
    private Gson gson = new GsonBuilder().create();

    public BigQuerySchemaGenerator() {
    }

    public BigQuerySchemaGenerator create() {
        return this;
    }

    public String generateSchemaAsString(String[] records) throws Exception {
        return generateSchemaAsString(records, (TableSchema) null);
    }

    public String generateSchemaAsString(String[] records, String currentSchema) throws IOException, JsonParseException, JsonMappingException {
        TableSchema tableSchema = new TableSchema();
        tableSchema.setFields(BigQueryConverter.toTableFieldSchemas(currentSchema));
        return generateSchemaAsString(records, tableSchema);
    }

    public String generateSchemaAsString(String[] records, TableSchema currentSchema) throws IOException, JsonParseException, JsonMappingException {
        return gson.toJson(generateSchema(records, currentSchema));
    }

    public TableSchema generateSchemaAsTableSchema(String[] records) throws IOException, JsonParseException, JsonMappingException {
        return generateSchemaAsTableSchema(records, (TableSchema) null);
    }

    public TableSchema generateSchemaAsTableSchema(String[] records, String currentSchema) throws IOException, JsonParseException, JsonMappingException {
        TableSchema tableSchema = new TableSchema();
        tableSchema.setFields(BigQueryConverter.toTableFieldSchemas(currentSchema));
        return generateSchemaAsTableSchema(records, tableSchema);
    }

    public TableSchema generateSchemaAsTableSchema(String[] records, TableSchema currentSchema) throws IOException, JsonParseException, JsonMappingException {
        TableSchema tableSchema = new TableSchema();
        tableSchema.setFields(BigQueryConverter.toTableFieldSchemas(generateSchema(records, currentSchema)));
        return tableSchema;
    }

    /**
     * Generated a single schema that can be used to successful parse the 'records' provided
     * Example: When an attribute in an event is NULL, but in another event is filled, then
     * we should know the datatype so we can serialize correctly. Same goes for missing columns
     * these should then be included into the final schema
     */
    private List<BigQueryColumn> generateSchema(String[] records, TableSchema currentSchema) throws IOException, JsonParseException, JsonMappingException {
        List<Map.Entry<List<String>, List<BigQueryColumn>>> schemas = new ArrayList<>();
        /*
         * Phase 1: Generate all schemas from each record
         * Phase 2: Merge all schemas into one schema that should be able to parse all records successfully
         * Phase 3: Determine the 'best' datatypes across all generated schemas
         * Phase 4: Compare generated schema to existing schema in BigQuery and add missing fields
         */

        /*
         * Phase 1: Generate all schemas from each record
         */
        for (String record : records) {
            List<BigQueryColumn> columns = generateSchema(record);
            // Columns are serialized with nulls kept so that every column, including one without
            // fields, yields a "name" path such as "$.a.b".
            List<String> pathsList = SchemaNamePath.getPathList(gsonSerializeNulls.toJson(columns)).stream()
                    .filter(s -> s != null)
                    .collect(Collectors.toList());
            schemas.add(new AbstractMap.SimpleEntry<>(pathsList, columns));
        }

        /*
         * Phase 2: Merge all schemas into one schema that should be able to parse all records successfully
         */
        Map.Entry<List<String>, List<BigQueryColumn>> mostCompleteSchema = mergeSchemas(schemas);

        /*
         * Phase 3: Determine the 'best' datatypes across all generated schemas
         */
        determineBestDataTypes(mostCompleteSchema, schemas);

        if (currentSchema == null) {
            // return our generated schema
            return mostCompleteSchema.getValue();
        }

        /*
         * Phase 4: Compare generated schema to existing schema in BigQuery and add missing fields
         */
        List<BigQueryColumn> bigQueryColumns = BigQueryConverter.toBigQueryColumns(currentSchema.getFields());
        Map.Entry<List<String>, List<BigQueryColumn>> cSchema = new AbstractMap.SimpleEntry<>(SchemaNamePath.getPathList(gsonSerializeNulls.toJson(bigQueryColumns)), bigQueryColumns);
        mostCompleteSchema = new AbstractMap.SimpleEntry<>(SchemaNamePath.getPathList(gsonSerializeNulls.toJson(mostCompleteSchema.getValue())), mostCompleteSchema.getValue());
        // After removeAll, the key holds only paths absent from the current schema; it drives
        // addMissingColumns and the count in the log line below.
        mostCompleteSchema.getKey().removeAll(cSchema.getKey());

        // Columns are added into the current schema's column list, so existing columns keep their
        // order and types and new ones are appended.
        addMissingColumns(cSchema, mostCompleteSchema);

        LOG.info(String.format("%s new columns(s) to be patched into schema. New columns: %s", mostCompleteSchema.getKey().size(), mostCompleteSchema.getKey()));

        // return our patched currentSchema
        return cSchema.getValue();
    }

    /**
     * Generates a BigQuery Schema based on the record provided
     */
    private List<BigQueryColumn> generateSchema(String record) throws IOException, JsonParseException, JsonMappingException {
        List<BigQueryColumn> columns = new ArrayList<>();
        LinkedHashMap map = JSONConverter.jsonToOrderedMap(record);
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object value = null;

            if (map.get(key) != null) {
                // Nested objects and arrays are turned back into JSON so a nested RECORD can be
                // parsed by the recursive call below.
                if (map.get(key).getClass().isAssignableFrom(LinkedHashMap.class)) {
                    value = gsonSerializeNulls.toJson(map.get(key), LinkedHashMap.class);
                } else if (map.get(key).getClass().isAssignableFrom(ArrayList.class)) {
                    value = gsonSerializeNulls.toJson(map.get(key), new TypeToken<ArrayList<LinkedHashMap>>() {
                    }.getType());
                } else {
                    value = map.get(key);
                }
            }
            // Type and mode come from the raw map value, not from the re-serialized string in
            // value.
            BigQueryColumn c = new BigQueryColumn(key, typeDetectors.getDataType(map.get(key)), getMode(map.get(key)));

            if (c.getType().equals(Type.RECORD)) {
                if (c.getMode().equals(Mode.REPEATED)) {
                    List<BigQueryColumn> fields = new ArrayList<>();
                    // For a repeated record, every element is parsed and the element schemas are
                    // merged, so fields that only some elements have are still included.
                    for (Object m : ((ArrayList) map.get(key)).toArray()) {
                        // If there's properties, do the column generations, else ignore
                        if (((LinkedHashMap) m).keySet().size() != 0) {
                            List<BigQueryColumn> cs = generateSchema(gsonSerializeNulls.toJson(m, LinkedHashMap.class));
                            mergeColumns(fields, cs);
                        }
                    }
                    c.setFields(fields);
                } else {
                    // value is set whenever the map value is non-null, so this relies on a RECORD
                    // type never being detected for null.
                    c.setFields(generateSchema(value.toString()));
                }
            }
            columns.add(c);
        }

        return columns;
    }

    private Map.Entry<List<String>, List<BigQueryColumn>> mergeSchemas(List<Map.Entry<List<String>, List<BigQueryColumn>>> schemas) {
        // Throws NoSuchElementException when records is empty, since max() over no schemas gives
        // an empty Optional; the schema with the most paths is used as the base that others are
        // merged into.
        Map.Entry<List<String>, List<BigQueryColumn>> mostCompleteSchema = schemas.stream().max(Comparator.comparing(i -> i.getKey().size())).get();
        for (Map.Entry<List<String>, List<BigQueryColumn>> s : schemas) {
            Map.Entry<List<String>, List<BigQueryColumn>> keys = new AbstractMap.SimpleEntry<>(new ArrayList(s.getKey()), new ArrayList(s.getValue()));
            // Only paths absent from the base remain; removeAll works on a copy so the per-record
            // schema's own path list is left intact.
            keys.getKey().removeAll(mostCompleteSchema.getKey());

            if (keys.getKey().size() != 0) {
                // We need to add the new columns to our schema
                addMissingColumns(mostCompleteSchema, keys);
                // Paths are recomputed after each merge so that later schemas are diffed against
                // the grown base and the same columns are not added twice.
                mostCompleteSchema = new AbstractMap.SimpleEntry<>(SchemaNamePath.getPathList(gsonSerializeNulls.toJson(mostCompleteSchema.getValue())), mostCompleteSchema.getValue());
            }
        }
        return mostCompleteSchema;
    }

    /**
     * Adds all the columns in the source to the destination
     */
    private void addMissingColumns(Map.Entry<List<String>, List<BigQueryColumn>> destination, Map.Entry<List<String>, List<BigQueryColumn>> source) {
        for (String path : source.getKey()) {
            addMissingColumn(path, source.getValue(), destination.getValue());
        }
    }

    /**
     * Attempts to find a missing column in the source schema and add it to the destination schema
     */
    private void addMissingColumn(String path, List<BigQueryColumn> source, List<BigQueryColumn> destination) {
        if (path == null) {
            return;
        }

        String[] paths = path.split("\\.");
        BigQueryColumn sourceColumn = null, destinationColumn = null;

        // Index 0 is the "$" root produced by SchemaNamePath, so the walk starts at the first real
        // column name.
        for (int i = 1; i < paths.length; ++i) {
            String columnName = paths[i];

            BigQueryColumn s, d;
            if (i == 1) {
                s = getColumn(source, columnName);
                d = getColumn(destination, columnName);
            } else {
                s = getColumn(sourceColumn, columnName);
                d = getColumn(destinationColumn, columnName);
            }

            // Nothing matched at the top level, so the whole source subtree is attached at the
            // root and the walk stops.
            if (d == null && destinationColumn == null && s != null) {
                // Add the entire column tree source schema to the destination
                destination.add(s);
                break;
            } else if (d == null && s != null) {
                // Add the found column to the destination schema
                if (destinationColumn.getFields() == null) {
                    destinationColumn.setFields(new ArrayList<>());
                }
                destinationColumn.getFields().add(s);
                break;
            }

            // Both cursors move one level deeper only while the destination already has the column
            // on this path.
            destinationColumn = d;
            sourceColumn = s;
        }
    }

    private void determineBestDataTypes(Map.Entry<List<String>, List<BigQueryColumn>> mostCompleteSchema, List<Map.Entry<List<String>, List<BigQueryColumn>>> allSchemas) {
        // Every path in the merged schema is checked, including nested ones, so types are settled
        // at each level.
        for (String path : mostCompleteSchema.getKey()) {
            determineBestDataType(path, mostCompleteSchema, allSchemas);
        }
    }

    private void determineBestDataType(String path, Map.Entry<List<String>, List<BigQueryColumn>> mostCompleteSchema,
                                               List<Map.Entry<List<String>, List<BigQueryColumn>>> allSchemas) {
        BigQueryColumn mColumn = getColumn(path, mostCompleteSchema.getValue());

        List<BigQueryColumn> allColumns = new ArrayList<>();
        // Schemas from records that lack this path are skipped, so a column missing from one
        // record does not affect its type.
        for (Map.Entry<List<String>, List<BigQueryColumn>> p : allSchemas) {
            BigQueryColumn c = getColumn(path, p.getValue());
            if (c == null) {
                continue;
            }
            allColumns.add(c);
        }

        // The merged column's type is replaced by the best type over every record where the path
        // appears.
        Type bestType = typeDetectors.determineBestType(allColumns.stream().map(s -> s.getType()).collect(Collectors.toList()));
        if (!mColumn.getType().equals(bestType)) {
            mColumn.setType(bestType);
        }
        // A column that is a non-empty array in any record is REPEATED, even where the base
        // record held null or an empty array.
        if (allColumns.stream().anyMatch(c -> c.getMode().equals(Mode.REPEATED))) {
            mColumn.setMode(Mode.REPEATED);
        }
    }

    /**
     * Recursively merges the source columns into the destination columns
     */
    private void mergeColumns(List<BigQueryColumn> destination, List<BigQueryColumn> source) {
        for (BigQueryColumn s : source) {
            BigQueryColumn d = destination.stream()
                    .filter(x -> x.getName().equals(s.getName()))
                    .findFirst().orElse(null);

            if (d == null) {
                destination.add(s);
                continue;
            }

            // The same column in another element takes the best type of the two, and is
            // REPEATED if either is, so the schema can load every element.
            d.setType(typeDetectors.determineBestType(Arrays.asList(d.getType(), s.getType())));
            if (s.getMode().equals(Mode.REPEATED)) {
                d.setMode(Mode.REPEATED);
            }
            if (s.getFields() == null) {
                continue;
            }

            if (d.getFields() == null) {
                d.setFields(new ArrayList<>());
            }
            // Both sides are records with the same name, so their children are merged
            // recursively.
            mergeColumns(d.getFields(), s.getFields());
        }
    }

    /**
     * Null entries in the list are skipped so the name comparison does not throw.
     */
    private BigQueryColumn getColumn(List<BigQueryColumn> source, String columnName) {
        return source.stream()
                .filter(Objects::nonNull)
                .filter(c -> c.getName().equals(columnName))
                .findFirst().orElse(null);
    }

    private BigQueryColumn getColumn(BigQueryColumn source, String columnName) {
        try {
            if (source == null || source.getFields() == null) {
                return null;
            }
            return source.getFields().stream()
                    .filter(Objects::nonNull)
                    .filter(c -> c.getName().equals(columnName))
                    .findFirst().orElse(null);
        } catch (Exception e) {
            LOG.error(String.format("Error in BigQuerySchemaGenerator.getColumn source: %s columnName: %s", source.getFields(), columnName));
            throw e;
        }
    }

    private BigQueryColumn getColumn(String path, List<BigQueryColumn> source) {
        String[] paths = path.split("\\.");
        BigQueryColumn sourceColumn = null;

        // The walk stops at the first missing segment and returns null, so a partial path never
        // returns a parent column.
        for (int i = 1; i < paths.length; ++i) {
            String columnName = paths[i];
            if (i == 1) {
                sourceColumn = getColumn(source, columnName);
            } else {
                sourceColumn = getColumn(sourceColumn, columnName);
            }

            if (sourceColumn == null) {
                break;
            }
        }

        return sourceColumn;
    }

    /**
     * A list is REPEATED only when non-empty; an empty array or null is NULLABLE.
     */
    private Mode getMode(Object value) {
        if (value != null &&
                value.getClass().isAssignableFrom(ArrayList.class) &&
                ((ArrayList) value).size() > 0) {
            return Mode.REPEATED;
        }

        return Mode.NULLABLE;
    }

}
