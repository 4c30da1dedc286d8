package at.alletec.backup;

import at.alletec.domain.Domain;
import at.alletec.domain.InstallationProgress;

/**
 * Installs a domain from an archive. The implementing class comes with the archive and has a
 * public constructor (User user, String archivePath, boolean flag).
 */
public interface DomainInstallationIface {

	/**
	 * Creates the domain under the name dbName, reporting to progress; runs on a background
	 * thread.
	 */
	Domain install(String dbName, boolean installTestData, InstallationProgress progress) throws Exception;

	/** The checks to show before the installation; may be null or empty. */
	InstallationPrerequisite[] getInstallationPrerequisites();

	boolean hasTestData();
}
