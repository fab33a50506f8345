package bralazo.logmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads bralazo.properties from the working directory once and serves each setting from it, falling
 * back to the built-in default when the file or a key is missing.
 */
public class BralazoProperty {
	
	private static final String KEY_BRALAZO_EXTERNAL_VIEWER	= "bralazo.viewer.external";
	private static final String DEFAULT_BRALAZO_EXTERNAL_VIEWER = "false";
	private static final String KEY_BRALAZO_PATH = "bralazo.viewer.path";
	/**
	 * Resolved once, when the class loads, against the working directory of that moment.
	 */
	private static final String DEFAULT_BRALAZO_PATH = new File("..\\amida-viewer\\bin").getAbsolutePath();
	private static final String KEY_BRALAZO_CLASSNAME = "bralazo.viewer.main";
	private static final String DEFAULT_BRALAZO_CLASSNAME = "bralazo.Main";
	private static final String KEY_JAVA_COMMAND = "jvm";
	private static final String DEFAULT_JAVA_COMMAND = "java";
	private static final String KEY_EXTERNAL_VIEWER_JVM_ARGS = "bralazo.viewer.vmargs";
	private static final String DEFAULT_EXTERNAL_VIEWER_JVM_ARGS = "-Xmx500M";
	
	private static final String KEY_SCRIPT_DIR = "bralazo.script.dir";
	/**
	 * getAbsoluteFile() of "." ends in "/.", so getParent() gives the working directory itself,
	 * e.g. "/home/u/run/." -> "/home/u/run".
	 */
	private static final String DEFAULT_SCRIPT_DIR = new File(".").getAbsoluteFile().getParent();
	private static final String KEY_SCRIPT_PHASEDETECTION = "bralazo.script.phasedetection";
	private static final String DEFAULT_SCRIPT_PHASEDETECTION = "log2phasecvs.pl";
	private static final String KEY_SCRIPT_COMMAND = "bralazo.script.command";
	private static final String DEFAULT_SCRIPT_COMMAND = "perl";
	
	private static final String KEY_LOGFILE_DIRECTORY = "bralazo.log.dir";
	private static final String DEFAULT_LOGFILE_DIRECTORY = new File(".").getAbsoluteFile().getParent();
	private static final String KEY_LOGFILE_DEFAULTNAME = "bralazo.log.default";
	private static final String DEFAULT_LOGFILE_DEFAULTNAME = "test.log";
	
	private static final String KEY_PHASE_METHOD_COUNT_SUMMARY = "bralazo.phase.count.summary";
	private static final int DEFAULT_PHASE_METHOD_COUNT_SUMMARY = 5;
	private static final String KEY_PHASE_METHOD_COUNT_TOOLTIP = "bralazo.phase.count.tooltip";
	private static final int DEFAULT_PHASE_METHOD_COUNT_TOOLTIP = 3;
	
	/**
	 * Keys are built as prefix + param + suffix, e.g. "bralazo.phase.param.window.from".
	 */
	private static final String KEY_PHASE_DETECTION_OPTION_PREFIX = "bralazo.phase.param.";
	private static final String[] KEY_PHASE_DETECTION_OPTION_PARAMS = new String[] {"cache", "window", "threshold", "scope"};
	private static final String[] KEY_PHASE_DETECTION_OPTION_SUFFIX = new String[] {".caption", ".from", ".to", ".step"};
	/**
	 * Rows follow the order of KEY_PHASE_DETECTION_OPTION_PARAMS and columns the order of
	 * KEY_PHASE_DETECTION_OPTION_SUFFIX. Each row is caption, from, to, step.
	 */
	private static final String[][] DEFAULT_PHASE_DETECTION_OPTION = new String[][] {
		{"Cache Size", "50", "200", "50"},
		{"Window Size", "50", "300", "50"},
		{"Threshold", "0.1", "0.1", "0.1"},
		{"Scope Size", "700", "700", "100"}};

	
	private static BralazoProperty theInstance; 
	
	/**
	 * Created on the first call and reused after that, so the file is read only once per run.
	 */
	public static BralazoProperty getInstance() {
		if (theInstance == null) {
			theInstance = new BralazoProperty();
		}
		return theInstance;
	}
	
	private Properties prop = null;
	
	/**
	 * When the file cannot be opened or read, prop stays null and every getter returns its
	 * default.
	 */
	private BralazoProperty() {
		File f = new File("bralazo.properties");
		try {
			prop = new Properties();
			FileInputStream stream = new FileInputStream(f);
			prop.load(stream);
			stream.close();
		} catch (IOException e) {
			Logger.getInstance().println(f.getAbsolutePath() + " not found.  Use default values.");
			// set null to prop so that every methods will use default value.
			prop = null;
		}
	}
	
	/**
	 * The default is used only when the key is absent. A key written as "key=" yields an empty
	 * string, not the default.
	 */
	private String getValue(String key, String defaultValue) {
		String value = null;
		if (prop != null) {
			value = prop.getProperty(key);
		}
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Returns whether external bralazo viewer is used or not.
	 * @return true if external bralazo viewer is used.
	 */
	public boolean	useExternalViewer() {
		// Any value other than "true" (case ignored) gives false.
		return Boolean.parseBoolean(getValue(KEY_BRALAZO_EXTERNAL_VIEWER, DEFAULT_BRALAZO_EXTERNAL_VIEWER));
	}
	/**
	 * Returns the path where external bralazo viewer exist.
	 * @return path where external bralazo viewer exist.
	 */
	public String	getBralazoViewerPath() {
		return getValue(KEY_BRALAZO_PATH, DEFAULT_BRALAZO_PATH);
	}
	/**
	 * Returns command name of external JRE.
	 * @return command name of JRE.
	 */
	public String getJavaCommand() {
		return getValue(KEY_JAVA_COMMAND, DEFAULT_JAVA_COMMAND);
	}
	/**
	 * Returns JVM argument which is supplied to external viewer.
	 * @return JVM argument.
	 */
	public String getExternalViewerJVMArgs() {
		return getValue(KEY_EXTERNAL_VIEWER_JVM_ARGS, DEFAULT_EXTERNAL_VIEWER_JVM_ARGS);
	}
	/**
	 * Returns the name of the main class of Bralazo Viewer Module.
	 * @return name of the main class of Bralazo Viewer Module.
	 */
	public String getBralazoClassname() {
		return getValue(KEY_BRALAZO_CLASSNAME, DEFAULT_BRALAZO_CLASSNAME);
	}
	/**
	 * Returns the script command execution name of phase detection script.
	 * @return script command execution name.
	 */
	public String getScriptCommand() {
		return getValue(KEY_SCRIPT_COMMAND, DEFAULT_SCRIPT_COMMAND);
	}
	/**
	 * Returns the file name of the phase detection script.
	 * @return name of the phase detection script.
	 */
	public String getPhaseDetectionScriptName() {
		return getValue(KEY_SCRIPT_PHASEDETECTION, DEFAULT_SCRIPT_PHASEDETECTION);
	}
	/**
	 * Returns the directory where script files are located.
	 * @return the directory where script files are located.
	 */
	public String getScriptDir() {
		return getValue(KEY_SCRIPT_DIR, DEFAULT_SCRIPT_DIR);
	}
	public String getLogDir() {
		return getValue(KEY_LOGFILE_DIRECTORY, DEFAULT_LOGFILE_DIRECTORY);
	}
	/**
	 * Returns the default log file name for phase detection script.
	 * @return the default log file name for phase detection script.
	 */
	public String getDefaultLogFilename() {
		return getValue(KEY_LOGFILE_DEFAULTNAME, DEFAULT_LOGFILE_DEFAULTNAME);
	}

	/**
	 * A value that is not an integer falls back to the default. Zero and negative numbers are
	 * returned as they are.
	 */
	public int	getPhaseMethodCountForSummaryWindow() {
		String s = getValue(KEY_PHASE_METHOD_COUNT_SUMMARY, Integer.toString(DEFAULT_PHASE_METHOD_COUNT_SUMMARY));
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return DEFAULT_PHASE_METHOD_COUNT_SUMMARY;
		}
	}
	public int	getPhaseMethodCountForTooltip() {
		String s = getValue(KEY_PHASE_METHOD_COUNT_TOOLTIP, Integer.toString(DEFAULT_PHASE_METHOD_COUNT_TOOLTIP));
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return DEFAULT_PHASE_METHOD_COUNT_TOOLTIP;
		}
	}
	/**
	 * param must be 0..3 and selects cache, window, threshold or scope. Each of the four entries
	 * can be overridden on its own: with only "bralazo.phase.param.cache.to=400" set, row 0 gives
	 * {"Cache Size","50","400","50"}.
	 */
	public String[] getPhaseDetectionParam(int param) {
		if (param < 0 || param >= KEY_PHASE_DETECTION_OPTION_PARAMS.length) {
			throw new IllegalArgumentException("Invalid parameter for getPhaseDetectionParam: " + Integer.toString(param));
		}
		String[] defaultValue = DEFAULT_PHASE_DETECTION_OPTION[param]; 
		String[] ret = new String[defaultValue.length];
		for (int i = 0; i < defaultValue.length; i++) {
			String key = KEY_PHASE_DETECTION_OPTION_PREFIX + KEY_PHASE_DETECTION_OPTION_PARAMS[param] + KEY_PHASE_DETECTION_OPTION_SUFFIX[i]; 
			ret[i] = getValue(key, defaultValue[i]);
		}
		return ret;
	}
}
