package bralazo.util;

/**
 * Told of a long task's progress; the last report has value == max.
 */
public interface ProgressListener {
	void progress(int value, int max);
}
