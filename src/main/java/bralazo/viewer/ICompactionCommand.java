package bralazo.viewer;

/**
 * A compaction the main window's menu runs.
 */
public interface ICompactionCommand {
	void execute();
}
