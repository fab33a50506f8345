package bralazo.viewer;

/**
 * Told before and after a model renews.
 */
public interface ModelChangeListener {
	void changing(SequenceDiagramModel model);

	void changed(SequenceDiagramModel model);
}
