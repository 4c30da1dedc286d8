/*
 * Builds the sample domain inside one transaction: create saves the Domain with English and German
 * alias and description, the CI types Information, Person and Note with their tabs and UI
 * elements, the CIs, and on request their test values. Each caption goes through text, which saves
 * the English string and then German under the same id; save records each named element's composed
 * id in fields so id can find it for the test data. After that transaction, when an archive path
 * is given, install stores the archive's class files for the domain and, in a second transaction,
 * sets icon.png as both domain icons. The dao field is set by install, and every helper that saves
 * uses it.
 */
package at.alletec.vaadin.test;

import at.alletec.backup.DomainInstallationIface;
import at.alletec.backup.InstallationPrerequisite;
import at.alletec.ci.CI;
import at.alletec.ci.CIboolean;
import at.alletec.ci.CIdate;
import at.alletec.ci.CIlong;
import at.alletec.ci.CIstring;
import at.alletec.ci.CItype;
import at.alletec.ci.Image;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.ClassID;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.UpdateMap;
import at.alletec.domain.Domain;
import at.alletec.domain.InstallationProgress;
import at.alletec.i18n.Istring;
import at.alletec.i18n.Locale;
import at.alletec.ui.UIblob;
import at.alletec.ui.UIcheckbox;
import at.alletec.ui.UIdateField;
import at.alletec.ui.UIelement;
import at.alletec.ui.UIgrouping;
import at.alletec.ui.UIgroupingEnd;
import at.alletec.ui.UIoption;
import at.alletec.ui.UIselect;
import at.alletec.ui.UIslider;
import at.alletec.ui.UItab;
import at.alletec.ui.UItextArea;
import at.alletec.ui.UItextField;
import at.alletec.user.User;
import at.alletec.util.DBClassLoader;
import at.alletec.util.SevenZip;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Installs the sample domain whose tree interface is TestAlleTec: the CI "Information" (a "java"
 * tab shown by TestAlleTec and a wiki) with the persons "Alice" and "Bob" below it, whose tabs
 * show every kind of UI element and every text processor, and Alice's note (a preformatted tab
 * with data of its parent and grandparent, shown in Alice's address as child data). The archive
 * holds this class, TestAlleTec and info.xml; the classes are stored for the domain.
 */
public class TestAlleTecInstallation implements DomainInstallationIface {

	private final User user;
	private final String archivePath;
	/**
	 * Set inside install's first transaction; the saving helpers use it, so they work only while
	 * that transaction runs.
	 */
	private DAOiface dao;
	/** the composed id of each field by tab histId and field name, for the test data */
	private final HashMap<String, Long> fields = new HashMap<>();

	public TestAlleTecInstallation(User user, String archivePath, boolean flag) {
		this.user = user;
		this.archivePath = archivePath;
	}

	@Override
	public Domain install(final String dbName, final boolean installTestData, final InstallationProgress progress) throws Exception {
		// A one-element array lets the anonymous class hand the created domain out, because a
		// local it captures must be effectively final.
		final Domain[] domain = new Domain[1];
		new DAOtransaction() {
			@Override
			public void doWork(DAOiface d) throws Exception {
				dao = d;
				domain[0] = create(dbName, installTestData, progress);
			}
		};
		// Storing classes and the icon happens after the first transaction and needs the domain it
		// produced in domain[0].
		if (archivePath != null) {
			HashMap<String, byte[]> files = SevenZip.exctact(new File(archivePath), new String[] { "classes/", "icon.png" });
			Map<String, byte[]> classes = new HashMap<>();
			for (String s : files.keySet()) {
				// Turns an entry name into a class name, e.g.
				// "classes/at/alletec/vaadin/test/TestAlleTec.class" becomes
				// "at.alletec.vaadin.test.TestAlleTec"; entries without the ".class" suffix are
				// skipped.
				if (s.startsWith("classes/") && s.endsWith(".class")) {
					classes.put(s.substring("classes/".length(), s.length() - ".class".length()).replace('/', '.'), files.get(s));
				}
			}
			DBClassLoader.storeClasses(domain[0], classes);
			progress.writeln(InstallationProgress.Type.MSG, "Stored " + classes.size() + " classes.");
			if (files.get("icon.png") != null) {
				// One image serves as both the small and the big icon.
				final Image icon = new Image("icon", files.get("icon.png"), MimeType.PNG);
				new DAOtransaction() {
					@Override
					public void doWork(DAOiface d) throws Exception {
						// The image is saved first so its histId exists before it goes into the
						// map.
						Base.save(d, icon);
						UpdateMap map = new UpdateMap(Domain.Fields.class);
						map.addLong(Domain.Fields.smallIcon, icon.getHistId());
						map.addLong(Domain.Fields.bigIcon, icon.getHistId());
						Base.update(d, user, domain[0], map);
					}
				};
			}
		}
		return domain[0];
	}

	private Domain create(String dbName, boolean installTestData, InstallationProgress progress) throws Exception {
		// Languages "en,de", TestAlleTec as tree interface, and REST and HTTP classes named from
		// its package, e.g. package at.alletec.vaadin.test gives
		// at.alletec.vaadin.test.TestAlleTecREST.
		Domain d = Base.save(dao, new Domain(dbName, "en,de", TestAlleTec.class.getName(), TestAlleTec.class.getPackage().getName()
				+ ".TestAlleTecREST", TestAlleTec.class.getPackage().getName() + ".TestAlleTecHTTP"));
		UpdateMap map = new UpdateMap(Domain.Fields.class);
		// Alias and description are created in English by the update; the German texts are then
		// saved under the Istring ids read back from d, so the update must come first.
		map.addIstring(Domain.Fields.alias, "Test domain", Locale.LANGUAGE.en, null);
		map.addIstring(Domain.Fields.description, "A sample domain showing every kind of tab.", Locale.LANGUAGE.en, null);
		Base.update(dao, user, d, map);
		Istring.save(dao, d.getAlias(), Locale.LANGUAGE.de, null, "Testdomäne");
		Istring.save(dao, d.getDescription(), Locale.LANGUAGE.de, null, "Eine Beispieldomäne mit jeder Art von Reiter.");
		progress.writeln(InstallationProgress.Type.MSG, "Domain " + dbName + " created.");

		CItype info = Base.save(dao, new CItype(d.getHistId(), "Information", 0));
		// Uses the seven-argument tab(), which gives the VERTICAL layout.
		UItab java = tab(info, UItab.TabType.UIELEMENTS, "java", text("Java", "Java"), null, UItab.ContentMode.TEXT, UItab.TextProcessor.CLASS);
		save(new UItextField(java, "firstName", text("First name", "Vorname"), text("The first name", "Der Vorname"), ClassID.CISTRING, 15, false));
		save(new UItextField(java, "lastName", text("Last name", "Nachname"), text("The last name", "Der Nachname"), ClassID.CISTRING, 15, false));
		// The wiki text is the tab's text area and the gallery images come from the blob named
		// "images", the element WikiEdit looks up.
		UItab wiki = tab(info, UItab.TabType.WIKI, "wiki", text("Wiki", "Wiki"), null, UItab.ContentMode.HTML, null);
		save(new UItextArea(wiki, "text", text("Text", "Text"), text("Free text", "Freier Text"), UItextArea.TextArea.NATIVE, null, 20, 60));
		save(new UIblob(wiki, "images", text("Images", "Bilder"), text("Images of the page", "Bilder der Seite")));

		CItype person = Base.save(dao, new CItype(d.getHistId(), "Person", 0));
		// The "!" defaults in the FreeMarker template make a missing value render as empty text.
		UItab p = tab(person, UItab.TabType.UIELEMENTS, "person", text("Person", "Person"),
				"<b>${person.firstName!} ${person.lastName!}</b><br>${person.email!}<br>${person.gender_option!}", UItab.ContentMode.HTML,
				UItab.TextProcessor.FREEMARKER);
		UItextField f = new UItextField(p, "firstName", text("First name", "Vorname"), text("The first name", "Der Vorname"), ClassID.CISTRING, 15, false);
		f.setMandatory(text("A first name is needed.", "Ein Vorname ist nötig."));
		save(f);
		f = new UItextField(p, "lastName", text("Last name", "Nachname"), text("The last name", "Der Nachname"), ClassID.CISTRING, 15, false);
		// The LENGTH validator with bounds 2 and 30: "Li" passes, "L" fails.
		f.setValidator(UItextField.VALIDATOR.LENGTH, 2, 30, text("2 to 30 characters", "2 bis 30 Zeichen"), 0);
		save(f);
		f = new UItextField(p, "email", text("E-mail", "E-Mail"), text("An e-mail address", "Eine E-Mail-Adresse"), ClassID.CISTRING, 20, false);
		f.setValidator(UItextField.VALIDATOR.EMAIL, 0, 0, text("No e-mail address", "Keine E-Mail-Adresse"), 0);
		save(f);
		f = new UItextField(p, "age", text("Age", "Alter"), text("Age in years", "Alter in Jahren"), ClassID.CILONG, 5, false);
		f.setValidator(UItextField.VALIDATOR.INTEGER, 0, 150, text("0 to 150", "0 bis 150"), 0);
		save(f);
		f = new UItextField(p, "height", text("Height (m)", "Größe (m)"), text("Height in metres", "Größe in Metern"), ClassID.CIDOUBLE, 5, false);
		f.setValidator(UItextField.VALIDATOR.DOUBLE, 0.3, 2.8, text("0.3 to 2.8", "0,3 bis 2,8"), 0);
		save(f);
		f = new UItextField(p, "ip", text("IP address", "IP-Adresse"), text("An IPv4 address", "Eine IPv4-Adresse"), ClassID.CISTRING, 12, false);
		f.setValidator(UItextField.VALIDATOR.IPADRESS, 0, 0, text("No IP address", "Keine IP-Adresse"), 0);
		save(f);
		f = new UItextField(p, "code", text("Code", "Kennung"), text("For example AB123", "Zum Beispiel AB123"), ClassID.CISTRING, 8, false);
		// The pattern is the same in both languages: "AB123" matches, "ab123" and "ABC12" do not.
		f.setValidator(UItextField.VALIDATOR.REGEX, 0, 0, text("Two letters and three digits", "Zwei Buchstaben und drei Ziffern"), text(
				"[A-Z]{2}[0-9]{3}", "[A-Z]{2}[0-9]{3}"));
		save(f);
		f = new UItextField(p, "even", text("Even number", "Gerade Zahl"), text("An even number", "Eine gerade Zahl"), ClassID.CISTRING, 5, false);
		// The expression gives null for a valid value and the error otherwise: "124" passes, "123"
		// fails, and "" fails because the pattern needs at least one digit.
		f.setValidator(UItextField.VALIDATOR.BEANSHELL, 0, 0, text("Not even", "Nicht gerade"), text("value.matches(\"[0-9]*[02468]\") ? null : error",
				"value.matches(\"[0-9]*[02468]\") ? null : error"));
		save(f);
		save(new UItextField(p, "pin", text("PIN", "PIN"), text("A secret number", "Eine geheime Zahl"), ClassID.CISTRING, 6, true));
		save(new UIdateField(p, "birthday", text("Birthday", "Geburtstag"), text("Date of birth", "Geburtsdatum"), 0));
		save(new UIcheckbox(p, "member", text("Member", "Mitglied"), text("Member of the club", "Mitglied des Vereins")));
		save(new UIslider(p, "rating", text("Rating", "Bewertung"), text("From 0 to 10", "Von 0 bis 10"), 0, 10, 0, 1));
		UIselect gender = new UIselect(p, "gender", text("Gender", "Geschlecht"), text("Female or male", "Weiblich oder männlich"), UIselect.SelectType.NATIVE, 0, false, true);
		save(gender);
		// Options are saved after their select so they refer to the stored select.
		save(new UIoption(gender, "f", text("female", "weiblich"), 0));
		save(new UIoption(gender, "m", text("male", "männlich"), 0));
		UIselect team = new UIselect(p, "team", text("Team", "Team"), text("The person's team", "Das Team der Person"), UIselect.SelectType.COMBOMOX, 0, false, true);
		save(team);
		save(new UIoption(team, "dev", text("Development", "Entwicklung"), 0));
		save(new UIoption(team, "ops", text("Operations", "Betrieb"), 0));
		save(new UItextArea(p, "notes", text("Notes", "Notizen"), text("Notes on the person", "Notizen zur Person"), UItextArea.TextArea.NATIVE, null, 4, 40));

		// Uses the eight-argument tab() for the GRID layout; the Velocity template shows the note
		// only when $child is set.
		UItab address = tab(person, UItab.TabType.UIELEMENTS, "address", text("Address", "Adresse"),
				"$address.street, $address.city (imported: $parent.java.firstName $parent.java.lastName)#if($child) Note: $child.note.text#end",
				UItab.ContentMode.TEXT, UItab.TextProcessor.VELOCITY, UItab.Layout.GRID);
		// The template reads $parent.java and $child.note, which this import setting names; it is
		// set before saving, so the tab is saved here directly instead of through tab().
		address.setDataImport("parent:1:java;child:1:note");
		// Reassigned to the saved object, which id() later reads the histId from.
		address = Base.save(dao, address);
		// Street and city are saved between this panel and its end marker, phone and mobile
		// between the table grouping and its end.
		UIgrouping panel = new UIgrouping(address, UIgrouping.Grouping.PANEL, text("Address", "Adresse"), 0, 0, 1, 1, 0);
		panel.setIcon(UItab.IconType.SYSTEM, "tree", 0);
		save(panel);
		save(new UItextField(address, "street", text("Street", "Straße"), text("Street and number", "Straße und Hausnummer"), ClassID.CISTRING, 20, false));
		save(new UItextField(address, "city", text("City", "Ort"), text("The city", "Der Ort"), ClassID.CISTRING, 20, false));
		save(new UIgroupingEnd(address, UIgrouping.Grouping.PANEL));
		save(new UIgrouping(address, UIgrouping.Grouping.TABLE, text("Phones", "Telefone"), 1, 0, 1, 1, 0));
		save(new UItextField(address, "phone", text("Phone", "Telefon"), text("Landline number", "Festnetznummer"), ClassID.CISTRING, 12, false));
		save(new UItextField(address, "mobile", text("Mobile", "Mobil"), text("Mobile number", "Mobilnummer"), ClassID.CISTRING, 12, false));
		save(new UIgroupingEnd(address, UIgrouping.Grouping.TABLE));

		UItab php = tab(person, UItab.TabType.UIELEMENTS, "php", text("PHP", "PHP"),
				"<?php echo 'Hello ' . $person['firstName'] . ' from PHP'; ?>", UItab.ContentMode.HTML, UItab.TextProcessor.RESIN_QUERCUS);
		// An ACE editor area in "php" mode for the script.
		save(new UItextArea(php, "script", text("Script", "Skript"), text("A PHP script", "Ein PHP-Skript"), UItextArea.TextArea.ACEEEDITOR, "php", 200, 0));
		// The BeanShell template builds a Vaadin Label from the lastName in the person's data map.
		tab(person, UItab.TabType.UIELEMENTS, "bsh", text("BeanShell", "BeanShell"),
				"new com.vaadin.ui.Label(\"BeanShell: \" + ((java.util.Map) data.get(\"person\")).get(\"lastName\"))", UItab.ContentMode.TEXT,
				UItab.TextProcessor.BEANSHELL);

		CItype note = Base.save(dao, new CItype(d.getHistId(), "Note", 0));
		// parent is the person above the note and parent2 the Information CI above that, matching
		// the import "parent:1:person;parent:2:java".
		UItab n = tab(note, UItab.TabType.UIELEMENTS, "note", text("Note", "Notiz"),
				"${note.text!}\n-- ${parent.person.firstName!} ${parent.person.lastName!} (${parent2.java.firstName!} ${parent2.java.lastName!})",
				UItab.ContentMode.PREFORMATTED, UItab.TextProcessor.FREEMARKER);
		n.setDataImport("parent:1:person;parent:2:java");
		n = Base.save(dao, n);
		save(new UItextArea(n, "text", text("Text", "Text"), text("Free text", "Freier Text"), UItextArea.TextArea.NATIVE, null, 5, 40));

		// The root CI has no parent; Alice and Bob hang below it and the memo below Alice.
		CI root = Base.save(dao, new CI(d.getHistId(), info, "Information"));
		CI alice = connect(new CI(d.getHistId(), person, "Alice"), root);
		connect(new CI(d.getHistId(), person, "Bob"), root);
		CI memo = connect(new CI(d.getHistId(), note, "Memo of Alice"), alice);
		progress.writeln(InstallationProgress.Type.MSG, "Types, tabs and CIs created.");
		if (installTestData) {
			int r = root.getHistId();
			// Each value is keyed by the CI histId and the composed id id() finds for the tab and
			// field name.
			Base.save(dao, new CIstring(r, id(java, "firstName"), "Duke"));
			Base.save(dao, new CIstring(r, id(java, "lastName"), "Java"));
			Base.save(dao, new CIstring(r, id(wiki, "text"), "<h2>Welcome</h2><p>The wiki of the sample domain.</p>"
					+ "<p><a href=\"#map!48.2082,16.3738,12\">Vienna</a></p>"));
			int a = alice.getHistId();
			Base.save(dao, new CIstring(a, id(p, "firstName"), "Alice"));
			Base.save(dao, new CIstring(a, id(p, "lastName"), "Smith"));
			Base.save(dao, new CIstring(a, id(p, "email"), "alice@example.org"));
			Base.save(dao, new CIlong(a, id(p, "age"), 34L));
			// new Date(0) is the start of the epoch.
			Base.save(dao, new CIdate(a, id(p, "birthday"), new Date(0)));
			Base.save(dao, new CIboolean(a, id(p, "member"), true));
			Base.save(dao, new CIstring(a, id(p, "gender"), "f"));
			Base.save(dao, new CIstring(a, id(address, "street"), "Main Street 1"));
			Base.save(dao, new CIstring(a, id(address, "city"), "Vienna"));
			// The newline and indent stay visible because the note tab is PREFORMATTED.
			Base.save(dao, new CIstring(memo.getHistId(), id(n, "text"), "Call Bob.\n    Buy milk."));
			progress.writeln(InstallationProgress.Type.MSG, "Test data installed.");
		}
		return d;
	}

	private CI connect(CI child, CI parent) throws Exception {
		// The parent id is added before saving so the child is stored already linked.
		child.getParentIds().add(parent.getHistId());
		return Base.save(dao, child);
	}

	/**
	 * The key has the form "<tab histId>:<field>", e.g. tab 42 and "firstName" give
	 * "42:firstName"; a missing key returns null, and unboxing it to long throws
	 * NullPointerException.
	 */
	private long id(UItab tab, String field) {
		return fields.get(tab.getHistId() + ":" + field);
	}

	private UItab tab(CItype type, UItab.TabType tabType, String name, int caption, String template, UItab.ContentMode mode,
			UItab.TextProcessor processor) throws Exception {
		return tab(type, tabType, name, caption, template, mode, processor, UItab.Layout.VERTICAL);
	}

	private UItab tab(CItype type, UItab.TabType tabType, String name, int caption, String template, UItab.ContentMode mode,
			UItab.TextProcessor processor, UItab.Layout layout) throws Exception {
		// The template is stored as an Istring with the same text in both languages; a null
		// template is stored as 0.
		return Base.save(dao, new UItab(type, tabType, name, caption, template == null ? 0 : text(template, template), true, layout, mode,
				processor));
	}

	private void save(Base e) throws Exception {
		Base.save(dao, e);
		// Elements without a field name, such as groupings, are not recorded.
		if (e instanceof UIelement && ((UIelement) e).getFieldName() != null) {
			// The key uses getTab() as the first part, which id() matches with the tab histId.
			fields.put(((UIelement) e).getTab() + ":" + ((UIelement) e).getFieldName(), ((UIelement) e).getComposedId());
		}
	}

	private int text(String en, String de) throws Exception {
		// Saving with id 0 gives a new id; German is saved under it and that call's result becomes
		// the caption id.
		int id = Istring.save(dao, 0, Locale.LANGUAGE.en, null, en);
		return Istring.save(dao, id, Locale.LANGUAGE.de, null, de);
	}

	@Override
	public InstallationPrerequisite[] getInstallationPrerequisites() {
		// A HINT that shows the required "Java 17" next to the running java.version.
		return new InstallationPrerequisite[] { new InstallationPrerequisite(InstallationPrerequisite.MessageType.HINT, null,
				"Java 17", "Java " + System.getProperty("java.version"), null) };
	}

	@Override
	public boolean hasTestData() {
		// Test data can always be offered; install's installTestData decides whether it is
		// written.
		return true;
	}
}
