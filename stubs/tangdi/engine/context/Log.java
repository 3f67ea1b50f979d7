/*
 * Stand-in for the Tangdi platform's service log: each line goes to standard output, formatted
 * with String.format when arguments are given (a format that does not fit them is printed as
 * written, followed by the arguments).
 */
package tangdi.engine.context;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class Log {

    public static void info(String format, Object... args) {
        String line = format;
        if (args != null && args.length > 0) {
            try {
                line = String.format(format, args);
            } catch (IllegalFormatException e) {
                line = format + " " + Arrays.toString(args);
            }
        }
        System.out.println("[tangdi] " + line);
    }
}
