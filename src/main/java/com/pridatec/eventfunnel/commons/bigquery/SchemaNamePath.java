/*
 * Turns a JSON array of schema columns into dotted paths, one per scalar "name" value, so
 * [{"name":"a","fields":[{"name":"b"}]}] can yield "$.a" and "$.a.b". getPathList wraps the array,
 * setJsonPaths parses it, and readObject and readArray recurse through the tree, carrying the path
 * built so far.
 */
package com.pridatec.eventfunnel.commons.bigquery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("Duplicates")
public class SchemaNamePath
{

    public static List<String> getPathList(String json)
    {

        // The wrapping key has no name of its own, so top-level columns get paths directly under
        // "$".
        return setJsonPaths("{ fields: " + json + "}");
    }

    private static ArrayList<String> setJsonPaths(String json)
    {

        ArrayList<String> pathList = new ArrayList<>();
        JSONObject object = new JSONObject(json);
        String jsonPath = "$";

        if (json != JSONObject.NULL)
            pathList.addAll(readObject(object, jsonPath));

        return pathList;
    }

    private static ArrayList<String> readObject(JSONObject object, String jsonPath)
    {

        Iterator<String> keysItr = object.keys();
        ArrayList<String> pathList = new ArrayList<>();
        String parentPath = jsonPath;

        while (keysItr.hasNext())
        {
            String key = keysItr.next();
            Object value = object.get(key);

            // Keys read after "name" in the same object, such as nested fields, extend this
            // column's path; keys read before it still use the parent path.
            if (key.equals("name"))
                jsonPath = parentPath + "." + value;

            if (value instanceof JSONArray)
                pathList.addAll(readArray((JSONArray) value, jsonPath));
            else if (value instanceof JSONObject)
                pathList.addAll(readObject((JSONObject) value, jsonPath));
            else
            {
                // Only a scalar under "name" adds a path, so type or mode values add none.
                if (key.equals("name"))
                    pathList.add(jsonPath);
            }
        }

        return pathList;
    }

    private static ArrayList<String> readArray(JSONArray array, String jsonPath)
    {

        ArrayList<String> pathList = new ArrayList<>();

        for (int i = 0; i < array.length(); i++)
        {
            Object value = array.get(i);

            if (value instanceof JSONArray)
            {
                pathList.addAll(readArray((JSONArray) value, jsonPath));
            } else if (value instanceof JSONObject)
            {
                pathList.addAll(readObject((JSONObject) value, jsonPath));
            } else
            {
                // A scalar array element adds the enclosing path once per element.
                pathList.add(jsonPath);
            }
        }
        return pathList;
    }
}
