package one.pkg.config;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.function.Executable;

/**
 * Captures what the manager logs while a call fails; its exceptions carry no message, the log does.
 */
final class TestLog {
    private TestLog() {
    }

    /**
     * Run a call that must throw and return what was logged meanwhile.
     *
     * @param call call expected to throw
     * @return the log text
     */
    static String failure(Executable call) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flush puts each line in the buffer before it is read.
        System.setErr(new PrintStream(log, true));
        try {
            assertThrows(RuntimeException.class, call);
        } finally {
            // Restoring in finally keeps later output off the buffer, even when the assertion
            // fails.
            System.setErr(err);
        }
        // The bytes are decoded with the platform's default charset.
        return log.toString();
    }
}
