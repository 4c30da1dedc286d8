package at.alletec.vaadin;

import at.alletec.TestSupport;
import at.alletec.ci.CI;
import at.alletec.ci.MimeType;
import at.alletec.db.DAOhelper;
import at.alletec.domain.Domain;
import at.alletec.user.User;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

public class ScratchEditInstallTest {
	@Test
	public void install() throws Exception {
		Map<String, String> p = TestSupport.defaultParams();
		p.put("database", "JPA|HIBERNATE|H2|UPDATE|jdbc:h2:file:./target/db-edit/alletec|sa|alletec");
		p.put("adminPassword", "alletec-admin");
		TestSupport.startServlet(p);
		Domain d = Domain.load("TestAlleTec");
		CI info = d.getCI("Information");
		DAOhelper h = new DAOhelper(d, User.load(null, "admin"));
		h.beginTransaction();
		h.createCIimage(0, info.getHistId(), info.getCItypeObj().getUIelement("images").getComposedId(), "logo",
				Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/media/AlleTec.png")), MimeType.PNG, "The logo", "none");
		h.endTransaction();
		System.out.println("IMAGE");
	}
}
