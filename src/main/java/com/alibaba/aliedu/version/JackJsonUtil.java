/*
 * Wraps the Jackson 1.x ObjectMapper and JsonParser to convert between JSON text, beans, lists and
 * maps, and to read, pick or drop top-level fields. Many methods build a fresh mapper through
 * newMapper, catch every exception and return null. removeKeys throws a RuntimeException instead,
 * and fromJsonList uses a plain ObjectMapper without newMapper's settings. parseExpandedMap
 * flattens nested values by parsing their toString text with parseNestedMap and parseKeyValue.
 */
package com.alibaba.aliedu.version;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.type.TypeReference;

/**
 * 通用json处理
 * 
 */
public class JackJsonUtil {
    private static final String TAG = "JackJsonUtil";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Json错误标识， 当产生异常时，对应的数据为errorJson。
     */
    public static final String ERROR_JSON = "ERR_JSON_STRING";

    /**
     * 生成ObjectMapper<br>
     * 1、值为null的属性不序列化 2、未知属性忽略
     * 3、以时间格式化序列化、反序列化
     */
    public static ObjectMapper newMapper() {
        // Each call gets its own mapper and its own SimpleDateFormat.
        ObjectMapper mapper = new ObjectMapper();

        // 标记日期类型的反序列化与序列化样式
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        mapper.getDeserializationConfig().setDateFormat(sdf);
        mapper.getSerializationConfig().setDateFormat(sdf);

        // 不序列化null
        mapper.getSerializationConfig().setSerializationInclusion(
                JsonSerialize.Inclusion.NON_NULL);

        // 未知属性忽略
        mapper.getDeserializationConfig().set(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);

        return mapper;
    }

    /**
     * Json串转对象
     * 
     * @param json
     * @param clazz
     * @return 异常：null;正常：对象;
     */
    public static <T> T fromJson(String json, Class<? extends T> clazz) {
        T value = null;
        try {
            // Any parse or mapping failure ends as null, so a null result cannot be told apart
            // from a JSON null.
            value = newMapper().readValue(json, clazz);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 从json某字段转对象
     * 
     * @param json
     * @param field
     * @param clazz
     * @return 异常：null;正常：对象;
     */
    public static <T> T fromJsonField(String json, String field,
            Class<? extends T> clazz) {
        T value = null;
        try {
            JsonNode rootNode = newMapper().readTree(json);
            // A missing field makes get return null and toString throw, which is caught and gives
            // null. Otherwise the field's value is turned back into text and parsed again by
            // fromJson.
            value = fromJson(rootNode.get(field).toString(), clazz);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 将输入对象转换为json字符串
     * 
     * @param obj
     * @return 异常：null；正常：json串
     */
    public static String toJson(Object obj) {
        StringWriter sw = new StringWriter();
        String json = null;
        try {
            newMapper().writeValue(sw, obj);
            json = sw.toString();
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * 将输入对象转换为json字符串，只序列化特定的key
     * 
     * @param obj
     * @param keys
     * @return 异常：null；正常：json串
     */
    public static String toJsonWithKeys(Object obj, String... keys) {
        String json = toJson(obj);
        // With no keys, the whole serialized object is returned.
        if (keys == null || keys.length == 0) {
            return json;
        }

        StringWriter sw = new StringWriter();
        try {
            JsonNode rootNode = newMapper().readTree(json);
            Map<String, JsonNode> map = new HashMap<String, JsonNode>();
            for (String key : keys) {
                // A key absent from the object maps to a null node, and the HashMap does not keep
                // the order of the keys.
                map.put(key, rootNode.get(key));
            }
            newMapper().writeValue(sw, map);
            json = sw.toString();
        } catch (Exception e) {
            json = null;
        }

        return json;
    }

    /**
     * FooBar -> fooBar
     * 
     * @param name
     * @return
     */
    public static String decapitalize(String name) {
        // Only the first character is lowered, using the default locale: "FooBar" gives "fooBar"
        // and "URL" gives "uRL".
        if (!TextUtils.isEmpty(name)) {
            return name.substring(0, 1).toLowerCase() + name.substring(1);
        }
        return name;
    }

    /**
     * 得到json中特定字段的值，构造为字符串的列表
     * 
     * @param jsontext
     *            json
     * 
     * @param item
     *            特定字段
     * @return 不存在则为null
     */
    public static List<String> getStringList(String jsontext, String item) {
        List<String> stringList = null;
        try {
            JsonNode rootNode = newMapper().readTree(jsontext);
            // A missing field, or a value that does not map to a list of strings, gives null.
            stringList = fromJsonList(rootNode.get(item).toString(),
                    String.class);
        } catch (Exception e) {
        }
        return stringList;
    }

    /**
     * 得到json中特定字段的值，通过get方法获取到的String
     * 
     * @param jsontext
     *            json
     * 
     * @param item
     * @return 不存在则为空
     */
    public static String getFieldJson(String jsontext, String item) {
        String value = null;
        try {
            JsonNode rootNode = newMapper().readTree(jsontext);
            JsonNode node = rootNode.get(item);
            if (node != null) {
                // Returns the field in JSON form, so a string keeps its quotes. For {"a":"x"} this
                // gives "\"x\"", while getFieldText gives x.
                value = node.toString();
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * @Title: getFieldText
     * @Description: 根据某个特定的json的key，获取value文本
     * @param jsontext
     * @param item
     * @return
     */
    public static String getFieldText(String jsontext, String item) {
        String value = null;
        try {
            JsonNode rootNode = newMapper().readTree(jsontext);
            JsonNode node = rootNode.get(item);
            // A missing field leaves node null; the resulting NullPointerException is caught and
            // the method returns null.
            value = node.getValueAsText();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 查找指定关键字是否存在
     * 
     * @param jsontext
     * @param item
     * @return
     */
    public static boolean hasField(String jsontext, String item) {
        boolean ret = false;
        try {
            JsonNode rootNode = newMapper().readTree(jsontext);
            JsonNode node = rootNode.get(item);
            // An explicit JSON null still counts as present, because get returns a null-valued
            // node rather than Java null.
            if (node != null && node.toString() != null)
                ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * json串反序列化转List对象
     * 
     * @param json
     * @param clazz
     * @return
     */
    public static <T> List<T> fromJsonList(String json, Class<? extends T> clazz) {
        // Elements are mapped into an ArrayList of clazz. This mapper keeps Jackson's defaults, so
        // an unknown property raises an error, which is caught and returned as null.
        ObjectMapper mapper = new ObjectMapper();
        // 利用JavaType记录反序列化后的元素类型
        JavaType listType = TypeFactory.collectionType(ArrayList.class, clazz);
        List<T> value = null;
        try {
            value = mapper.readValue(json, listType);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 选择json中某些keys(eg. {A:a,B:b} -> { B:b } )
     * 
     * @param jsontext
     *            json
     * 
     * @param keys
     *            键值
     * @return 新的json
     */
    public static String pickKeys(String jsontext, String... keys) {
        // Unlike toJsonWithKeys, passing no keys gives an empty string; a parse failure gives
        // null.
        if (keys == null || keys.length == 0) {
            return "";
        }

        String json = null;
        StringWriter sw = new StringWriter();
        try {
            JsonNode rootNode = newMapper().readTree(jsontext);
            Map<String, JsonNode> map = new HashMap<String, JsonNode>();
            for (String key : keys) {
                map.put(key, rootNode.get(key));
            }
            newMapper().writeValue(sw, map);
            json = sw.toString();
        } catch (Exception e) {
        }

        return json;
    }

    public static Map<String, String> toStringMap(String json) {

        Map<String, String> resultMap = null;
        Map<String, String> orgMap = new HashMap<String, String>();

        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {

            jp = f.createJsonParser(json);
            // The first token is assumed to be START_OBJECT. Each turn of the loop reads a field
            // name, then its value token.
            jp.nextToken(); // START_OBJECT

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextToken(); // move to value
                // 出现重复的key时返回null
                if (orgMap.containsKey(fieldname)) {
                    return null;
                }
                // getText stores scalars as their text: 1 becomes "1", true becomes "true" and
                // null becomes "null".
                orgMap.put(fieldname, jp.getText());

            }
            resultMap = orgMap;
        } catch (Exception e) {
            // A parse error keeps the pairs read so far. For '{"a":1,"b":' the result holds only
            // a.
            resultMap = orgMap;
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                } catch (IOException e) {

                }
            }
        }

        return resultMap;
    }

    public static String removeKeys(String json, List<String> ignoreKeyList) {
        if (ignoreKeyList == null || ignoreKeyList.size() == 0
                || TextUtils.isEmpty(json)) {
            return json;
        }
        String newJson = null;
        try {
            JsonNode rootNode = newMapper().readTree(json);
            // keys的范围取决于原有json的keys.
            Iterator<String> keys = rootNode.getFieldNames();
            Map<String, JsonNode> map = new HashMap<String, JsonNode>();
            while (keys.hasNext()) { // check all key,and every key to map
                String key = keys.next();
                // Only top-level field names are compared, so a nested field with an ignored name
                // stays. The result is rebuilt through toJson from a HashMap, so the key order can
                // change.
                if (!ignoreKeyList.contains(key)) {
                    map.put(key, rootNode.get(key));
                }
            }
            newJson = toJson(map);
        } catch (Exception e) {
            // Unlike the other helpers, a failure here throws, with the input JSON in the message.
            throw new RuntimeException(String.format(
                    "failed to removeKeys,data=[%s]", json));
        }
        return newJson;
    }

    /**
     * a=1, 返回{a=1}
     */
    private static Map parseKeyValue(String str) {
        Map result = null;
        if (str != null && str.contains("=")) {
            result = new HashMap();
            // Pieces are paired in order: "a=1" gives {a=1}, and "a=1=b=2" gives {a=1, b=2}. "a="
            // splits into a single piece, which leaves an empty map.
            String[] arr = str.split("=");
            int count = arr.length;
            for (int i = 0; i < count - 1; i += 2) {
                result.put(arr[i], arr[i + 1]);
            }

        }

        return result;

    }

    /**
     * {a=1},返回 {a=1}
     * 
     * @param str
     * @return
     */
    private static Map parseNestedMap(String str) {

        Map result = null;
        if (str != null && str.contains("=")) {
            // All braces are removed, which flattens nesting. "{a=1, b={c=2}}" splits into "a=1"
            // and "b=c=2", which parseKeyValue pairs as a=1 and b=c. Pieces without "=" are
            // dropped.
            String strTemp = str.replaceAll(Pattern.quote("{"), "").replaceAll(
                    Pattern.quote("}"), "");
            Log.d(TAG, "str = " + strTemp);

            result = new HashMap();
            String[] arr = strTemp.split(",");
            for (String item : arr) {
                Map tempMap = parseKeyValue(item.trim());
                if (tempMap != null) {
                    result.putAll(tempMap);
                }
            }
        }
        return result;
    }

    /**
     * 将含有多层map的value 展开， 如 key={a=b, c=d}，则新增 a=b, c=d
     * 
     * @param str
     * @return
     */
    public static Map parseExpandedMap(String str) {
        Map results = null;
        try {
            // Reading into Map.class gives Jackson's untyped map. Its nested objects are maps
            // whose toString has the "{a=1, b=2}" form that parseNestedMap reads.
            results = newMapper().readValue(str, Map.class);
            if (results == null) {
                return null;
            }

            // The keys are copied first because putAll adds keys during the loop; keys added this
            // way are not expanded in turn.
            Set set = new LinkedHashSet(results.keySet());

            for (Object entry : set) {
                String key = (String) entry;
                Object rawValue = results.get(key);
                if (rawValue == null) {
                    continue;
                }
                String tempValue = rawValue.toString();
                // Example: {"k":{"a":"1"},"n":5} keeps k as its map, adds a="1" taken from it, and
                // replaces n with the string "5". A plain string value containing "=" is split in
                // the same way.
                Map tempMap = parseNestedMap(tempValue);
                if (tempMap != null) {
                    results.putAll(tempMap);
                } else {
                    results.put(key, tempValue);
                }

            }

        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A caught parse error is printed and null is returned, because results is assigned only
        // by a successful readValue.
        return results;
    }

    public JackJsonUtil() {
    };
}
