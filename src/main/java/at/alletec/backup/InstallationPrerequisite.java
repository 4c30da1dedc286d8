package at.alletec.backup;

/**
 * The result of one check before a domain installation. The texts are shown as HTML.
 */
public class InstallationPrerequisite {

	public enum MessageType {
		HINT, WARN, ERR
	}

	/** What a failed check prevents. */
	public enum Impact {
		DISABLE_TEST_DATA, DISABLE_INSTALLATION
	}

	private final MessageType messageType;
	private final Impact impact;
	private final String description;
	private final String message;
	private final String impactMessage;

	/**
	 * @param impact null when nothing is prevented
	 * @param description what is checked
	 * @param message the status found (may be null)
	 * @param impactMessage the consequence (may be null)
	 */
	public InstallationPrerequisite(MessageType messageType, Impact impact, String description, String message,
			String impactMessage) {
		this.messageType = messageType;
		this.impact = impact;
		this.description = description;
		this.message = message;
		this.impactMessage = impactMessage;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public Impact getImpact() {
		return impact;
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return message;
	}

	public String getImpactMessage() {
		return impactMessage;
	}
}
