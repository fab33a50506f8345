package bralazo.viewer;

/**
 * Receives the searches of the search dialog.
 */
public interface SearchListener {
	void searchObject(String text, boolean useRegex, boolean forward);

	void searchCall(String text, boolean useRegex, boolean forward);

	void searchReturn(String text, boolean useRegex, boolean forward);
}
