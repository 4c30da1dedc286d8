package at.alletec.domain;

/**
 * Receives the log and progress of a domain installation.
 */
public interface InstallationProgress {

	public enum Type {
		MSG, WRN, ERR
	}

	/**
	 * Appends a time-stamped line per line of the message.
	 */
	public void writeln(Type type, String message);

	/**
	 * Appends the message as it is; type may be null.
	 */
	public void write(Type type, String message);

	public void updateProgress(int index, int total);
}
