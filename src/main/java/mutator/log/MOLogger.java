/*
 * Static wrapper around one java.util.logging logger that prints only each record's message and a
 * newline to the console. The static block attaches the handler once, when the class loads. Every
 * level method forwards to log, which builds the message string only when that level is enabled.
 */
package mutator.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class MOLogger {

	private static Logger logger = null;

	static {
		logger = Logger.getLogger(MOLogger.class.getName());
		// Without this, parent handlers would also print each record in their own format.
		logger.setUseParentHandlers(false);
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new SimpleFormatter() {
			@Override
			public synchronized String format(LogRecord lr) {
				return lr.getMessage() + "\n";
			}
		});
		// Lets the logger's own level decide what prints, so FINE and FINEST records pass too.
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);
	}

	public static void setLevel(Level l) {
		logger.setLevel(l);
	}

	public static Level getLevel() {
		return logger.getLevel();
	}

	public static void finest(Object... params) {
		log(Level.FINEST, params);
	}

	public static void finer(Object... params) {
		log(Level.FINER, params);
	}

	public static void fine(Object... params) {
		log(Level.FINE, params);
	}

	public static void config(Object... params) {
		log(Level.CONFIG, params);
	}

	public static void info(Object... params) {
		log(Level.INFO, params);
	}

	public static void warning(Object... params) {
		log(Level.WARNING, params);
	}

	public static void severe(Object... params) {
		log(Level.SEVERE, params);
	}

	public static void log(Level level, Object... params) {
		if (logger.isLoggable(level)) {
			String message;
			// A null array, as from info((Object[]) null), logs "null", and a single null argument
			// also becomes "null" through String.valueOf.
			if (params != null) {
				if (params.length == 1) {
					message = String.valueOf(params[0]);
				} else {
					// Arguments are joined with no separator, so info("n=", 3) logs "n=3".
					StringBuilder buf = new StringBuilder();
					for (Object param : params) {
						buf.append(param);
					}
					message = buf.toString();
				}
			} else {
				message = "null";
			}

			logger.log(level, message);
		}
	}
}
