/*
 * Holds package, class and object-id conditions and tests names or id arrays against them. Each
 * setter trims its text and rebuilds the helper matcher, so conditions and matchers stay in step.
 * Package and class tests pass on an empty condition; otherwise they use the StringMatcher or
 * String.matches, chosen by useRegex at call time. Subclasses call the protected match methods and
 * copyAttributesTo.
 */
package bralazo.viewer.filter;

public abstract class AbstractFilter{

	private String packageCondition;
	private String classCondition;
	private String objectCondition;
	private boolean useRegex;
	
	private StringMatcher packageMatcher;
	private StringMatcher classMatcher;
	private ObjectIDMatcher objectMatcher;
	
	/**
	 * Starts with empty conditions, so matchPackage and matchClass accept any name until a setter
	 * is called.
	 */
	protected AbstractFilter(){

		packageCondition = "";
		classCondition = "";
		objectCondition = "";

		packageMatcher = new StringMatcher("");
		classMatcher = new StringMatcher("");
		objectMatcher = new ObjectIDMatcher("");

		useRegex = false;
	}
	
	public String getPackageCondition() {
		return packageCondition;
	}

	public void setPackageCondition(String packageCondition) {
		this.packageCondition = packageCondition.trim();
		packageMatcher = new StringMatcher(this.packageCondition);
	}

	public String getClassCondition() {
		return classCondition;
	}

	public void setClassCondition(String classCondition) {
		this.classCondition = classCondition.trim();
		classMatcher = new StringMatcher(this.classCondition);
	}

	public String getObjectCondition() {
		return objectCondition;
	}

	public void setTypeIndex( int value ){
	}

	public int getTypeIndex(){
		return 0;
	}

	public void setObjectCondition(String objectCondition) {
		this.objectCondition = objectCondition.trim();
		objectMatcher = new ObjectIDMatcher(objectCondition);
	}
	
	public boolean getUseRegex() {
		return useRegex;
	}
	
	public void setUseRegex( boolean useRegex ){
		this.useRegex = useRegex;
	}

	protected boolean matchPackage( String packageName ){
		// && binds tighter than ||, so each branch pairs a mode with its own test; an empty
		// condition returns true before either matcher is consulted.
		if( ( packageCondition.length() == 0 )
			|| useRegex == false && packageMatcher.match( packageName )
			|| useRegex != false && packageName.matches( packageCondition )
		){
			return true;
		} else return false;
	}

	protected boolean matchClass( String className ){
		if( ( classCondition.length() == 0 )
			|| useRegex == false && classMatcher.match( className )
			|| useRegex != false && className.matches( classCondition )
		){
			return true;
		} else return false;
	}

	protected boolean matchObject( int[] ids ){
		return objectMatcher.match(ids);
	}

	/**
	 * Goes through the clone's setters, so the clone gets fresh matchers built from these
	 * conditions.
	 */
	protected void copyAttributesTo( AbstractFilter clone ){
		clone.setTypeIndex( getTypeIndex() );
		clone.setPackageCondition( getPackageCondition() );
		clone.setClassCondition( getClassCondition() );
		clone.setObjectCondition( getObjectCondition() );
		clone.setUseRegex( getUseRegex() );
	}
}
