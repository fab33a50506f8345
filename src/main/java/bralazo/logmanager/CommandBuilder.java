package bralazo.logmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the arguments of a command; toString joins them by single spaces.
 */
public class CommandBuilder {
	
	private List<String> arguments = new ArrayList<String>();
	
	public void append(String arg) {
		arguments.add(arg);
	}
	
	public String[] toArray() {
		return arguments.toArray(new String[0]);
	}
	
	@Override
	public String toString() {
		return String.join(" ", arguments);
	}
}
