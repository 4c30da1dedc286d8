package at.alletec.vaadin;

import at.alletec.TestSupport;
import at.alletec.domain.Domain;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.vaadin.test.TestAlleTecInstallation;
import java.util.Map;
import org.junit.Test;

public class Adm1InstallTmpTest {
	@Test
	public void install() throws Exception {
		Map<String, String> p = TestSupport.defaultParams();
		p.put("database", "JPA|HIBERNATE|H2|UPDATE|jdbc:h2:file:./target/db-adm1/alletec|sa|alletec");
		p.put("adminPassword", "alletec-admin");
		TestSupport.startServlet(p);
		if (Domain.load("TestAlleTec") != null) return;
		Domain d = new TestAlleTecInstallation(TestSupport.admin(), null, true).install("TestAlleTec", true, new InstallationProgress() {
			public void writeln(Type type, String message) {}
			public void write(Type type, String message) {}
			public void updateProgress(int index, int total) {}
		});
		Permissions.create(null, null, d, Group.getAdmin(), Permission.getAdminPermissions());
		Permissions.create(null, null, d, Group.getGuest(), Permission.getGuestPermissions());
	}
}
