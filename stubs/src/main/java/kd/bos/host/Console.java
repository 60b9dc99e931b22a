// Part of the host platform stand-in: the console that replaces the web client, driven by a script file.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * One command a line; '#' starts a comment line. Each command is echoed with "> " before it runs; an error is
 * printed and the script goes on. The README lists the commands.
 */
public final class Console {
    private static final String TASK_PACKAGE = "kd.mmc.mrp.task.";

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            Host.out("usage: Console SCRIPT");
            return;
        }
        File script = new File(args[0]);
        run(Files.readAllLines(script.toPath(), StandardCharsets.UTF_8), script.getAbsoluteFile().getParentFile());
    }

    /** Runs the lines of a script; relative file names are taken against baseDir, else the working folder. */
    public static void run(List<String> lines, File baseDir) {
        for (String line : lines) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            Host.out("> " + text);
            try {
                List<String> words = tokens(text);
                execute(words.get(0), words.subList(1, words.size()), baseDir);
            } catch (Exception e) {
                Host.out("error: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
        }
    }

    private static void execute(String command, List<String> args, File baseDir) throws IOException {
        switch (command) {
            case "load":
                for (String name : args) {
                    File f = new File(name);
                    if (!f.isAbsolute() && baseDir != null && new File(baseDir, name).exists()) {
                        f = new File(baseDir, name);
                    }
                    Store.load(f);
                }
                break;
            case "user":
                RequestContext.set(Long.parseLong(args.get(0)), Long.parseLong(args.get(1)));
                Host.out("user " + args.get(0) + " org " + args.get(1));
                break;
            case "query":
                query(args);
                break;
            case "task":
                task(args);
                break;
            default:
                if (!FormCommands.execute(command, args)) {
                    Host.out("unknown command: " + command);
                }
        }
    }

    /** query ENTITY FIELDS [FIELD OP VALUE ...]; OP may be "not in", "is null", "is not null"; in-lists a,b,c. */
    private static void query(List<String> args) {
        String entity = args.get(0);
        String select = args.size() > 1 ? args.get(1) : "*";
        List<QFilter> filters = new ArrayList<>();
        int i = 2;
        while (i + 1 < args.size()) {
            String field = args.get(i);
            String op = args.get(i + 1).toLowerCase();
            i += 2;
            if ("not".equals(op) || "is".equals(op)) {
                while (i < args.size() && (args.get(i).equalsIgnoreCase("not") || args.get(i).equalsIgnoreCase("in")
                        || args.get(i).equalsIgnoreCase("null"))) {
                    op += " " + args.get(i++).toLowerCase();
                }
            }
            Object value = null;
            if (!op.startsWith("is ")) {
                String v = args.get(i++);
                if (op.endsWith("in")) {
                    List<Object> list = new ArrayList<>();
                    for (String item : v.split(",")) {
                        list.add(literal(item.trim()));
                    }
                    value = list;
                } else {
                    value = literal(v);
                }
            }
            filters.add(new QFilter(field, op, value));
        }
        List<Map<String, Object>> rows = Query.rows(entity, select, filters.toArray(new QFilter[0]), null, -1);
        for (Map<String, Object> row : rows) {
            StringBuilder sb = new StringBuilder();
            row.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ", ").append(k).append('=')
                    .append(FormCommands.text(v)));
            Host.out(sb.toString());
        }
        Host.out("(" + rows.size() + " rows)");
    }

    private static Object literal(String s) {
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    /** task CLASS [KEY=VALUE ...]: runs the task as the scheduler would, with the values as parameters. */
    private static void task(List<String> args) {
        String name = args.get(0);
        Map<String, Object> params = new LinkedHashMap<>();
        for (String kv : args.subList(1, args.size())) {
            int eq = kv.indexOf('=');
            String v = kv.substring(eq + 1);
            params.put(kv.substring(0, eq), v.matches("-?\\d+") ? (Object) Integer.valueOf(v)
                    : "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
        }
        try {
            Class<?> type = Class.forName(name.contains(".") ? name : TASK_PACKAGE + name);
            AbstractTask task = (AbstractTask) type.getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            Host.out("task " + name + " done");
        } catch (ReflectiveOperationException e) {
            Host.out("task " + name + " failed: no task class " + name);
        } catch (RuntimeException e) {
            Host.out("task " + name + " failed: " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
        }
    }

    /** Words of a line; a double-quoted part is one word. */
    static List<String> tokens(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(cur.toString());
                }
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(cur.toString());
        }
        return words;
    }
}
