// Stand-in for the host platform's logger (kd.bos): prints through the host console with a level prefix.
package kd.bos.logging;

import kd.bos.host.Host;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void print(String level, Object msg, Object... args) {
        Object shown = msg;
        if (msg instanceof Throwable) {
            // A Throwable message shows only its class name and message, with no stack trace, and
            // Throwable arguments are dropped, unlike the platform's logger, which writes the
            // trace.
            shown = msg.getClass().getSimpleName() + ": " + ((Throwable) msg).getMessage();
        } else if (msg != null && args.length > 0) {
            String s = msg.toString();
            for (Object a : args) {
                if (!(a instanceof Throwable)) {
                    s = s.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
            }
            shown = s;
        }
        Host.out("[" + level + "] " + name + ": " + shown);
    }

    public void info(Object msg, Object... args) {
        print("INFO", msg, args);
    }

    public void warn(Object msg, Object... args) {
        print("WARN", msg, args);
    }

    public void error(Object msg, Object... args) {
        print("ERROR", msg, args);
    }
}
