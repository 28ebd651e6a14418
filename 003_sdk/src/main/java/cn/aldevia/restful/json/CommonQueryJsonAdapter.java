package cn.aldevia.restful.json;

import cn.aldevia.restful.api.CommonQuery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Query and order parts of a list request; both carry no conditions yet, so each is written as
 * an empty object.
 */
public class CommonQueryJsonAdapter {

    public static class QueryAdapter implements JsonSerializer<CommonQuery.Query> {
        @Override
        public JsonElement serialize(CommonQuery.Query src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonObject();
        }
    }

    public static class OrderAdapter implements JsonSerializer<CommonQuery.Order> {
        @Override
        public JsonElement serialize(CommonQuery.Order src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonObject();
        }
    }
}
