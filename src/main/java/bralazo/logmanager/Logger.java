package bralazo.logmanager;

/**
 * One process-wide log. Lines go to standard error.
 */
public class Logger {
	
	private static final Logger theInstance = new Logger();
	
	public static Logger getInstance() {
		return theInstance;
	}
	
	private Logger() {
	}
	
	public void println(String message) {
		System.err.println(message);
	}
}
