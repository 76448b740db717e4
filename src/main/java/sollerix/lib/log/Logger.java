/*
 * Static helpers that format a message (plus a stack trace for exceptions) and hand it with a file
 * name to the app's exception handler, which does the writing.
 */
package sollerix.lib.log;

import sollerix.lib.AppBase;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes messages and caught exceptions to report files beside the crash reports of
 * CustomExceptionHandler. Each file keeps only the latest report.
 */
public class Logger {

    /**
     * Writes the exception and its stack trace to "debug.txt".
     */
    public static void debug(Exception exception) {
        StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // The stack trace is printed into a string buffer so it can be passed on as text.
        exception.printStackTrace(printWriter);
        printWriter.close();
        // The message may be null for an exception created without one.
        write(exception.getMessage(), result.toString(), "debug.txt");
    }

    /**
     * Writes the message to "<class name>_log.txt".
     */
    public static void writeToFile(Class<?> cls, String message) {
        // Plain log entries carry only text, so the stack trace is empty.
        write(message, "", cls.getSimpleName() + "_log.txt");
    }

    private static void write(String message, String stacktrace, String filename) {
        AppBase app = AppBase.instance();
        // If the app or its handler does not exist yet, the entry is dropped without an error.
        if (app == null || app.getCustomExceptionHandler() == null) {
            return;
        }
        app.getCustomExceptionHandler().writeToFile(message, stacktrace, filename);
    }
}
