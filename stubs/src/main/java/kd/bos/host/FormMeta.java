// Part of the host platform stand-in: a form's description read from forms/<formId>.json (entity, kind, plug-ins, controls, ops).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

/**
 * forms/&lt;formId&gt;.json: {"entity": "...", "kind": "form|bill|base|list|report", "caption": "...",
 * "plugins": [classes], "listPlugins": [classes of the entity's list], "controls": {"key": "EntryGrid"},
 * "ops": {"key": "save|submit|audit|unaudit|delete|refresh|donothing|deleteentry|setvalue|..."},
 * "columns": [list fields], "filters": [list filter fields; "field=@org" starts on the current user's org],
 * "reports": {see ReportQuery}}.
 * Every key is optional; a form without a file is an empty form of its kind.
 */
public final class FormMeta {
    /** Operation keys that need no declaration: their type is their key. */
    private static final List<String> STANDARD_OPS = List.of("save", "submit", "audit", "unaudit", "delete", "refresh");

    private final String formId;
    private String entity;
    private String kind;
    private String caption;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> ops = new LinkedHashMap<>();
    private final Map<String, String> opNames = new LinkedHashMap<>();
    /** The entry a deleteentry operation deletes the selected rows of: {"type": "deleteentry", "entry": "..."}. */
    private final Map<String, String> opEntries = new LinkedHashMap<>();
    /** The field a setvalue operation sets and its value: {"type": "setvalue", "field": "...", "value": "..."}. */
    private final Map<String, String[]> opValues = new LinkedHashMap<>();
    private final List<String> columns = new ArrayList<>();
    private final List<String> filters = new ArrayList<>();
    /** Rows a new record's entries start with: {"rows": {"entryentity": 3}}. */
    private final Map<String, Integer> rows = new LinkedHashMap<>();
    private JsonNode reports = MissingNode.getInstance();

    private FormMeta(String formId) {
        this.formId = formId;
    }

    /** The form's description; defaultKind is used when the form has no file or names no kind. */
    public static FormMeta of(String formId, String defaultKind) {
        FormMeta m = new FormMeta(formId);
        m.entity = formId;
        m.kind = defaultKind;
        m.caption = formId;
        try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in != null) {
                JsonNode root = new ObjectMapper().readTree(in);
                m.entity = root.path("entity").asText(formId);
                m.kind = root.path("kind").asText(defaultKind);
                m.caption = root.path("caption").asText(formId);
                root.path("plugins").forEach(p -> m.plugins.add(p.asText()));
                root.path("listPlugins").forEach(p -> m.listPlugins.add(p.asText()));
                root.path("columns").forEach(p -> m.columns.add(p.asText()));
                root.path("filters").forEach(p -> m.filters.add(p.asText()));
                copy(root.path("controls"), m.controls);
                root.path("ops").fields().forEachRemaining(e -> {
                    JsonNode op = e.getValue();
                    m.ops.put(e.getKey(), op.isObject() ? op.path("type").asText("donothing") : op.asText());
                    if (op.has("name")) {
                        m.opNames.put(e.getKey(), op.get("name").asText());
                    }
                    if (op.has("entry")) {
                        m.opEntries.put(e.getKey(), op.get("entry").asText());
                    }
                    if (op.has("field")) {
                        m.opValues.put(e.getKey(), new String[] {op.get("field").asText(), op.path("value").asText(null)});
                    }
                });
                root.path("rows").fields().forEachRemaining(e -> m.rows.put(e.getKey(), e.getValue().asInt()));
                m.reports = root.path("reports");
            }
        } catch (IOException e) {
            throw new IllegalStateException("forms/" + formId + ".json: " + e.getMessage(), e);
        }
        return m;
    }

    private static void copy(JsonNode node, Map<String, String> into) {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            into.put(e.getKey(), e.getValue().asText());
        }
    }

    /** The same form seen as the list of its entity: the list plug-ins instead of the form's. */
    public FormMeta asList() {
        if ("list".equals(kind)) {
            return this;
        }
        FormMeta m = new FormMeta(formId);
        m.entity = entity;
        m.kind = "list";
        m.caption = caption;
        m.plugins.addAll(listPlugins);
        m.controls.putAll(controls);
        m.ops.putAll(ops);
        m.opNames.putAll(opNames);
        m.opEntries.putAll(opEntries);
        m.opValues.putAll(opValues);
        m.columns.addAll(columns);
        m.filters.addAll(filters);
        m.reports = reports;
        return m;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return entity;
    }

    public String getKind() {
        return kind;
    }

    public String getCaption() {
        return caption;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public String controlType(String key) {
        return controls.get(key);
    }

    /** The type of an operation: declared, a standard key, else donothing. */
    public String opType(String key) {
        String type = ops.get(key);
        if (type != null) {
            return type;
        }
        return STANDARD_OPS.contains(key) ? key : "donothing";
    }

    /** The entry of a deleteentry operation. */
    public String opEntry(String key) {
        return opEntries.get(key);
    }

    /** {field, value} of a setvalue operation. */
    public String[] opValue(String key) {
        return opValues.get(key);
    }

    /** The caption of an operation ("name" of its entry in ops), else its key. */
    public String opName(String key) {
        return opNames.getOrDefault(key, key);
    }

    public boolean hasOp(String key) {
        return ops.containsKey(key);
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<String> getFilters() {
        return filters;
    }

    public Map<String, Integer> getRows() {
        return rows;
    }

    /** The "reports" of the form's file (a missing node when it names none). */
    public JsonNode getReports() {
        return reports;
    }
}
