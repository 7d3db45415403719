/*
 * Stand-in for the Cosmic platform interface kd.bos.logging.Log. Holds only the members this project calls.
 */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);

    void error(String message, Throwable throwable);

    void debug(String message, Object... args);
}
