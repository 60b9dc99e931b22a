// Stand-in for the host platform's query filter (kd.bos): field, operator, value and and/or nests; evaluated in memory by kd.bos.host.Query.
package kd.bos.orm.query;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final ObjectMapper JSON = new ObjectMapper();

    public static final String in = "in";

    private final String property;
    private final String cp;
    private final Object value;
    /** True when the property is an expression rather than a field (e.g. "1" = "1"). */
    private final boolean expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean expression) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        this.expression = expression;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpression() {
        return expression;
    }

    /** The and/or nests in the order they were added: {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] { "and", other });
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] { "or", other });
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String toSerializedString() {
        return toJson().toString();
    }

    public static QFilter fromSerializedString(String text) {
        try {
            return fromJson(JSON.readTree(text));
        } catch (IOException e) {
            throw new IllegalArgumentException("not a serialized filter: " + text, e);
        }
    }

    private ObjectNode toJson() {
        ObjectNode node = JSON.createObjectNode();
        node.put("p", property);
        node.put("cp", cp);
        node.put("expr", expression);
        node.set("v", encode(value));
        ArrayNode list = node.putArray("nests");
        for (Object[] n : nests) {
            ObjectNode item = list.addObject();
            item.put("op", (String) n[0]);
            item.set("f", ((QFilter) n[1]).toJson());
        }
        return node;
    }

    private static QFilter fromJson(JsonNode node) {
        QFilter f = new QFilter(node.path("p").asText(), node.path("cp").asText(), decode(node.path("v")),
                node.path("expr").asBoolean());
        for (JsonNode n : node.path("nests")) {
            f.nests.add(new Object[] { n.path("op").asText(), fromJson(n.path("f")) });
        }
        return f;
    }

    /** A value with its type: {"t": kind, "v": text} or a list of such. */
    private static JsonNode encode(Object v) {
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            ArrayNode list = JSON.createArrayNode();
            for (Object o : (Collection<?>) v) {
                list.add(encode(o));
            }
            return list;
        }
        ObjectNode node = JSON.createObjectNode();
        if (v == null) {
            node.put("t", "null");
        } else if (v instanceof Date) {
            node.put("t", "date").put("v", String.valueOf(((Date) v).getTime()));
        } else {
            node.put("t", v.getClass().getSimpleName()).put("v", String.valueOf(v));
        }
        return node;
    }

    private static Object decode(JsonNode node) {
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(n -> list.add(decode(n)));
            return list;
        }
        String s = node.path("v").asText();
        switch (node.path("t").asText()) {
            case "null":
                return null;
            case "date":
                return new Date(Long.parseLong(s));
            case "Long":
                return Long.valueOf(s);
            case "Integer":
                return Integer.valueOf(s);
            case "BigDecimal":
                return new BigDecimal(s);
            case "Boolean":
                return Boolean.valueOf(s);
            case "Character":
                return s.charAt(0);
            default:
                return s;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + show(value)));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    private static String show(Object v) {
        if (v instanceof Object[]) {
            return java.util.Arrays.toString((Object[]) v);
        }
        if (v instanceof String || v instanceof Character) {
            return "'" + v + "'";
        }
        return String.valueOf(v instanceof Date ? kd.bos.host.Values.formatDate((Date) v) : v);
    }
}
