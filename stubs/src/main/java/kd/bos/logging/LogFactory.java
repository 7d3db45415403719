/*
 * Stand-in for the Cosmic platform class kd.bos.logging.LogFactory: logs go to standard error,
 * "{}" placeholders filled with the arguments. Holds only the members this project calls.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        /**
         * Every level, debug included, always goes to standard error. A Throwable shows only its
         * toString, without the stack trace the platform log writes.
         */
        private void write(String level, String message, Object... args) {
            StringBuilder text = new StringBuilder(String.valueOf(message));
            Throwable thrown = null;
            for (Object arg : args) {
                int at = text.indexOf("{}");
                if (at >= 0) {
                    text.replace(at, at + 2, String.valueOf(arg));
                } else if (arg instanceof Throwable) {
                    thrown = (Throwable) arg;
                }
            }
            System.err.println(level + " [" + name + "] " + text);
            if (thrown != null) {
                System.err.println("    " + thrown);
            }
        }

        @Override
        public void info(String message, Object... args) {
            write("INFO", message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        @Override
        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        @Override
        public void error(Throwable throwable) {
            write("ERROR", String.valueOf(throwable));
        }

        @Override
        public void error(String message, Throwable throwable) {
            write("ERROR", message, throwable);
        }

        @Override
        public void debug(String message, Object... args) {
            write("DEBUG", message, args);
        }
    }
}
