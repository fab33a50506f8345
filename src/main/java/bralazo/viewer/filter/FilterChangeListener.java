package bralazo.viewer.filter;

/**
 * Told when filters change.
 */
public interface FilterChangeListener {
    void changed();
}
