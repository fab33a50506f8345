package bralazo.logmanager;

import org.eclipse.swt.widgets.Shell;

/**
 * Told when a phase detection run has ended.
 */
public interface PhaseDetectionListener {
	
	/**
	 * @param shell the launcher's shell
	 * @param success true if the script reported "finished."
	 * @param logfile absolute path of the analysed log
	 */
	public void onFinished(Shell shell, boolean success, String logfile);
}
