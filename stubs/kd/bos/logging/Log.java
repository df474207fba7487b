// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable error);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
