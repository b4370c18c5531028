/*
 * Collects one request's parameters as Gson elements and its files by name, both in
 * insertion-ordered maps. Typed putParam overloads wrap values as JSON primitives, arrays or
 * objects, with null stored as JSON null; lists and maps are converted recursively through
 * covertObjectToJsonElement. Writers and readers lock the map they touch, and readers get shallow
 * copies so they can iterate while others keep putting.
 */
package com.zalvono.sylib.syapi.request;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    /**
     * LinkedHashMap keeps first-insertion order: putting an existing key again replaces its value
     * but leaves it in its original place.
     */
    private final Map<String, JsonElement> mParams = new LinkedHashMap<String, JsonElement>();
    private final Map<String, File> mFiles = new LinkedHashMap<String, File>();

    /**
     * Decides the body type downstream, since any file makes the request multipart.
     */
    public boolean isWithFiles() {
        return !mFiles.isEmpty();
    }

    /**
     * Returns a new map each call; the File objects themselves are shared, not copied.
     */
    public Map<String, File> getFilesCopy() {
        Map<String, File> filesCopy = new LinkedHashMap<String, File>();
        synchronized (mFiles) {
            filesCopy.putAll(mFiles);
        }
        return filesCopy;
    }

    public Map<String, JsonElement> getParamsCopy() {
        Map<String, JsonElement> paramsCopy = new LinkedHashMap<String, JsonElement>();
        synchronized (mParams) {
            paramsCopy.putAll(mParams);
        }
        return paramsCopy;
    }

    /**
     * Stores Gson's JsonNull singleton, which is distinct from the Java null the converter returns
     * for dropped items.
     */
    protected final void putNullParam(String key) {
        putParam(key, JsonNull.INSTANCE);
    }

    protected final void putParam(String key, Boolean value) {
        if (value != null) {
            putParam(key, new JsonPrimitive(value));
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(String key, Number value) {
        if (value != null) {
            putParam(key, new JsonPrimitive(value));
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(String key, Character value) {
        if (value != null) {
            putParam(key, new JsonPrimitive(value));
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(String key, String value) {
        if (value != null) {
            putParam(key, new JsonPrimitive(value));
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(String key, List valueList) {
        if (valueList != null) {
            putParam(key, convertListToJsonArray(valueList));
        } else {
            putNullParam(key);
        }
    }

    protected final void putParam(String key, Map valueMap) {
        if (valueMap != null) {
            putParam(key, convertMapToJsonObject(valueMap));
        } else {
            putNullParam(key);
        }
    }

    /**
     * All typed overloads end here, the only place values are added to mParams.
     */
    private final void putParam(String key, JsonElement value) {
        synchronized (mParams) {
            mParams.put(key, value);
        }
    }

    /**
     * A second file under the same name replaces the first; null files are stored as given.
     */
    protected final void putParam(final String name, final File file) {
        synchronized (mFiles) {
            mFiles.put(name, file);
        }
    }

    protected final void removeParam(final String key) {
        synchronized (mParams) {
            mParams.remove(key);
        }
    }

    /**
     * Returns Java null, not JsonNull, both for a null value and for any unsupported type such as
     * a Date, so callers can drop those items; a JsonElement is passed through as the same
     * instance.
     */
    private static JsonElement covertObjectToJsonElement(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof List) {
            return convertListToJsonArray((List) value);
        } else if (value instanceof Map) {
            return convertMapToJsonObject((Map) value);
        } else {
            // We don't support any other objects
            return null;
        }
    }

    private static JsonArray convertListToJsonArray(List valueList) {
        // transform gives a lazy view and filter drops items that converted to null; copying into
        // the ArrayList runs both. Example: [1, null, "a"] yields the elements 1 and "a".
        List<JsonElement> listElements = new ArrayList<JsonElement>(Collections2.filter(
                Collections2.transform(valueList, new Function<Object, JsonElement>() {
                    @Override
                    public JsonElement apply(Object value) {
                        return covertObjectToJsonElement(value);
                    }
                }), new Predicate<JsonElement>() {
                    @Override
                    public boolean apply(JsonElement input) {
                        // Keep only non-null items.
                        return (input != null);
                    }
                }));

        // With assertions enabled, any dropped item makes the sizes differ and throws
        // AssertionError; with them disabled the dropped items are simply left out.
        assert (listElements.size() == valueList.size());

        JsonArray value = new JsonArray();
        for (JsonElement listElement : listElements) {
            value.add(listElement);
        }

        return value;
    }

    /**
     * Keys must be Strings: the raw Map from putParam is read through this typed signature, so
     * another key type fails with ClassCastException when its entry is converted.
     */
    private static JsonObject convertMapToJsonObject(final Map<String, Object> valueMap) {
        List<Map.Entry<String, JsonElement>> entryElements = new ArrayList<Map.Entry<String, JsonElement>>(
                Collections2.filter(Collections2.transform(valueMap.entrySet(),
                        new Function<Map.Entry<String, Object>, Map.Entry<String, JsonElement>>() {
                            @Override
                            public Map.Entry<String, JsonElement> apply(Map.Entry<String, Object> entry) {
                                String key = entry.getKey();
                                Object value = entry.getValue();
                                JsonElement valueElement = covertObjectToJsonElement(value);
                                // Entries whose value cannot be converted become null here and are
                                // removed by the filter, e.g. {"a": 1, "b": null} gives {"a": 1}.
                                return (valueElement == null) ? null :
                                        new AbstractMap.SimpleEntry<String, JsonElement>(key, valueElement);
                            }
                        }), new Predicate<Map.Entry<String, JsonElement>>() {
                    @Override
                    public boolean apply(Map.Entry<String, JsonElement> input) {
                        // Keep only non-null entries.
                        return (input != null);
                    }
                }));

        assert (entryElements.size() == valueMap.size());

        JsonObject value = new JsonObject();
        for (Map.Entry<String, JsonElement> entryElement : entryElements) {
            value.add(entryElement.getKey(), entryElement.getValue());
        }

        return value;
    }
}
