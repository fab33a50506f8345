package bralazo.viewer.elements;

/**
 * Marks what can be selected on the diagram.
 */
public interface ISequenceElement {
}
