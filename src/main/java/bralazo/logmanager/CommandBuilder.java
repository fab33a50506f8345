package bralazo.logmanager;

/**
 * Builds a command line from arguments joined by single spaces.
 */
public class CommandBuilder {
	
	private StringBuilder buffer = new StringBuilder();
	
	public void append(String arg) {
		if (buffer.length() > 0) {
			buffer.append(' ');
		}
		buffer.append(arg);
	}
	
	@Override
	public String toString() {
		return buffer.toString();
	}
}
