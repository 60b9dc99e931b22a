package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Runs console lines on fresh forms and returns what the host printed. */
public final class ConsoleOutput {
    private ConsoleOutput() {
    }

    public static String run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FormHost.reset();
        Host.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            Console.run(Arrays.asList(lines), null);
        } finally {
            Host.setOut(System.out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
