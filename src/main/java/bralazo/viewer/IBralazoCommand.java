package bralazo.viewer;

/**
 * A command the main window's menu runs.
 */
public interface IBralazoCommand {
	void execute();
}
