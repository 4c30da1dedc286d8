/*
 * Tests the persistence layer against the in-memory database that TestSupport starts once per run.
 * One test saves CI values through DAOhelper and reads them back from a freshly loaded domain,
 * another covers the language fallback of Istring texts, and a third checks rollback for both
 * DAOtransaction and a hand-run DAO transaction. Each test uses its own domain names so the tests
 * share the database without colliding.
 */
package at.alletec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.alletec.TestSupport;
import at.alletec.ci.CI;
import at.alletec.ci.CIdouble;
import at.alletec.ci.CIlong;
import at.alletec.ci.CIstring;
import at.alletec.ci.CItype;
import at.alletec.domain.Domain;
import at.alletec.i18n.Istring;
import at.alletec.i18n.Locale;
import at.alletec.ui.UItab;
import at.alletec.ui.UItextField;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.vaadin.DataTabSheetComponent;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModelTest {

	@BeforeClass
	public static void start() throws Exception {
		// Initializing the servlet also opens the database, so it has to happen before any DAO
		// call.
		TestSupport.start();
	}

	@Test
	public void storedValuesOfConnectedCIsReadBack() throws Exception {
		// Single-element arrays let the anonymous doWork hand the saved domain and tab out of the
		// transaction.
		final Domain[] d = new Domain[1];
		final UItab[] tab = new UItab[1];
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface dao) throws Exception {
				d[0] = Base.save(dao, new Domain("ModelValues", "en", "x.Tree", null, null));
				CItype type = Base.save(dao, new CItype(d[0].getHistId(), "Host", 0));
				tab[0] = Base.save(dao, new UItab(type, UItab.TabType.UIELEMENTS, "host", 0, 0, true, UItab.Layout.VERTICAL,
						UItab.ContentMode.TEXT, null));
				Base.save(dao, new UItextField(tab[0], "name", 0, 0, ClassID.CISTRING, 10, false));
				Base.save(dao, new UItextField(tab[0], "cpus", 0, 0, ClassID.CILONG, 10, false));
				Base.save(dao, new UItextField(tab[0], "load", 0, 0, ClassID.CIDOUBLE, 10, false));
				Base.save(dao, new CI(d[0].getHistId(), type, "rack"));
				Base.save(dao, new CI(d[0].getHistId(), type, "host1"));
				Permissions.create(dao, null, d[0], Group.getGuest(), Permission.getAdminPermissions());
			}
		};
		// Reloaded after the DAOtransaction has ended, so the CIs are read from the stored rows.
		Domain domain = Domain.load(d[0].getHistId());
		CI rack = domain.getCI("rack");
		CI host = domain.getCI("host1");
		DAOhelper helper = new DAOhelper(domain, null);
		helper.beginTransaction();
		// Makes host a child of rack, as the assertions at 494 and 495 check.
		helper.connect(host, rack);
		UpdateCIdata up = new UpdateCIdata(host, Locale.LANGUAGE.en);
		// The keys match the UItextField names; each value type goes to the element declared with
		// CISTRING, CILONG or CIDOUBLE.
		up.addString("name", "web");
		up.addLong("cpus", 8);
		up.addDouble("load", 0.5);
		helper.saveOrUpdateCIdata(host, up);
		helper.endTransaction();

		Domain again = Domain.load(domain.getHistId());
		assertTrue(again.getCI("rack").getChildren().contains(again.getCI("host1")));
		assertTrue(rack.getChildren().contains(host));
		// Stored values are looked up by CI id and the composed id of the type's UI element.
		long cpus = again.getCItype(host.getCItype()).getUIelement("cpus").getComposedId();
		assertEquals(Long.valueOf(8), CIlong.load(null, host.getHistId(), cpus, null).getData());
		HashMap<String, Object> map = DataTabSheetComponent.getCIdataMap(null, again.getCI("host1").getCItypeObj().getUItab().get(0),
				host.getHistId(), null);
		assertEquals("web", map.get("name"));
		assertEquals(0.5, (Double) map.get("load"), 0);

		helper.beginTransaction();
		up = new UpdateCIdata(host, Locale.LANGUAGE.en);
		up.addString("name", null);
		helper.saveOrUpdateCIdata(host, up);
		helper.endTransaction();
		assertNull(CIstring.load(null, host.getHistId(), again.getCItype(host.getCItype()).getUIelement("name").getComposedId(), null));
		assertEquals(Double.valueOf(0.5), CIdouble.load(null, host.getHistId(), again.getCItype(host.getCItype()).getUIelement("load")
				.getComposedId(), null).getData());
	}

	@Test
	public void istringFallsBackByLanguage() throws Exception {
		// Id 0 creates a new text and returns its id; later saves with that id add or replace a
		// language or country variant.
		int id = Istring.save(null, 0, Locale.LANGUAGE.en, null, "colour");
		Istring.save(null, id, Locale.LANGUAGE.en, Locale.COUNTRY.US, "color");
		Istring.save(null, id, Locale.LANGUAGE.de, null, "Farbe");
		assertEquals("color", Istring.load(null, id, Locale.LANGUAGE.en, Locale.COUNTRY.US, null).getText());
		// en with GB has no exact variant and falls back to the country-less en text; de with AT
		// likewise falls back to de.
		assertEquals("colour", Istring.load(null, id, Locale.LANGUAGE.en, Locale.COUNTRY.GB, null).getText());
		assertEquals("colour", Istring.load(null, id, Locale.LANGUAGE.en, null, null).getText());
		assertEquals("Farbe", Istring.load(null, id, Locale.LANGUAGE.de, Locale.COUNTRY.AT, null).getText());
		Istring.save(null, id, Locale.LANGUAGE.de, null, "Farbton");
		assertEquals("Farbton", Istring.load(null, id, Locale.LANGUAGE.de, null, null).getText());
		int other = Istring.save(null, 0, Locale.LANGUAGE.de, null, "nur deutsch");
		// A text with only a German variant yields null for English: there is no fallback across
		// languages.
		assertNull(Istring.load(null, other, Locale.LANGUAGE.en, null, null));
	}

	@Test
	public void rollbackLeavesNothingBehind() throws Exception {
		try {
			new DAOtransaction() {
				@Override
				public void doWork(DAOiface dao) throws Exception {
					Base.save(dao, new Domain("ModelRolledBack", "en", "x.Tree", null, null));
					Istring.save(dao, 0, Locale.LANGUAGE.en, null, "rolled back text");
					throw new Exception("abort");
				}
			};
		} catch (Exception e) {
			// The exception from doWork reaches the caller unchanged, after the domain saved
			// inside it has been rolled back.
			assertEquals("abort", e.getMessage());
		}
		assertNull(Domain.load("ModelRolledBack"));
		DAOiface dao = DAO.getDAO();
		dao.beginTransaction();
		Base.save(dao, new Domain("ModelRolledBack2", "en", "x.Tree", null, null));
		// rollback must come before endTransaction, so the save is discarded rather than kept.
		dao.rollback();
		dao.endTransaction();
		assertNull(Domain.load("ModelRolledBack2"));
	}
}
