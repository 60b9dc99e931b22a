// Part of the host platform stand-in: where the host prints what a user would see (notifications, forms, results).
package kd.bos.host;

import java.io.PrintStream;

public final class Host {
    private static PrintStream out = System.out;

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void out(String line) {
        out.println(line);
    }
}
