/*
 * Stand-in of the kd.bos platform for running here: writes to standard error, each {} replaced
 * by the next argument.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        write("ERROR", text.append(format.substring(from)).toString());
    }

    /**
     * Writes only the throwable's text, without the stack trace that a real logger prints.
     */
    public void warn(Throwable t) {
        write("WARN", String.valueOf(t));
    }

    public void warn(String message, Throwable t) {
        write("WARN", message + ": " + t);
    }

    public void info(String message) {
        write("INFO", message);
    }

    private void write(String level, String message) {
        System.err.println(level + " " + name + " - " + message);
    }
}
