package bralazo.viewer.elements;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The namespaces and class names of an object, several after objects were merged.
 */
public class NameSet {
	// Several distinct names show joined with "," in the order they were added.
	private final Set<String> namespaces = new LinkedHashSet<String>();
	private final Set<String> classNames = new LinkedHashSet<String>();

	public void addName( String namespace, String className ){
		namespaces.add(namespace);
		classNames.add(className);
	}

	public String getNamespace(){
		return String.join(",", namespaces);
	}

	public String getClassName(){
		return String.join(",", classNames);
	}

	public void merge( NameSet another ){
		namespaces.addAll(another.namespaces);
		classNames.addAll(another.classNames);
	}
}
