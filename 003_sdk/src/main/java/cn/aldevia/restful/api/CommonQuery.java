package cn.aldevia.restful.api;

/**
 * The condition and sort order of a list request.
 */
public class CommonQuery {

    public static class Query {
    }

    public static class Order {
    }
}
