// Stand-in for the platform: loggers. Warnings and errors go to standard error; the rest is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            public void info(String message) {
            }

            public void info(String message, Object... args) {
            }

            public void warn(String message) {
                print("WARN", message, null);
            }

            public void warn(String message, Object... args) {
                print("WARN", fill(message, args), null);
            }

            public void error(String message) {
                print("ERROR", message, null);
            }

            public void error(String message, Throwable error) {
                print("ERROR", message, error);
            }

            public void error(String message, Object... args) {
                print("ERROR", fill(message, args), null);
            }

            public void debug(String message) {
            }

            // This stub always returns false, so code guarded by this check never runs here; the
            // platform's logger answers from its logging configuration.
            public boolean isDebugEnabled() {
                return false;
            }

            /** The message with each {} replaced by the next argument. */
            private String fill(String message, Object[] args) {
                StringBuilder text = new StringBuilder(message);
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    text.replace(at, at + 2, String.valueOf(arg));
                }
                return text.toString();
            }

            private void print(String level, String message, Throwable error) {
                System.err.println(level + " " + owner.getSimpleName() + ": " + message + (error == null ? "" : " " + error));
            }
        };
    }
}
