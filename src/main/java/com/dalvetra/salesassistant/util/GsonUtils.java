/*
 * Converts objects to and from JSON through one shared Gson instance.
 */
package com.dalvetra.salesassistant.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：Gson 解析工具类
 */
public class GsonUtils
{
    private static final Gson gson = new Gson();

    //对象转json
    public static String gsonString(Object object)
    {
        return gson.toJson(object);
    }

    //json转对象
    public static <T> T gsonToBean(String json, Class<T> cls)
    {
        return gson.fromJson(json, cls);
    }

    //json数组转对象列表
    public static <T> List<T> gsonToList(String json, Class<T> cls)
    {
        List<T> list = new ArrayList<>();
        // Parses the text as a tree and maps each array element to cls separately, keeping the
        // element type that a plain fromJson with List.class would lose; JSON that is not an array
        // throws IllegalStateException.
        for (JsonElement element : new JsonParser().parse(json).getAsJsonArray())
        {
            list.add(gson.fromJson(element, cls));
        }
        return list;
    }
}
