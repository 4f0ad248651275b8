/*
 * Stand-in for the host platform's log: "{}" placeholders are filled in order. Info lines are
 * written to standard error only when the setting kd.log.info is true; errors always are.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        if (Boolean.getBoolean("kd.log.info")) {
            write("INFO", message, args);
        }
    }


    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    private void write(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args == null ? new Object[0] : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text.replace(at, at + 2, String.valueOf(arg));
        }
        System.err.println(level + " " + name + " - " + text);
    }
}
