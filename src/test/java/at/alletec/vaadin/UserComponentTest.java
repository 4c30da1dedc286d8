/*
 * Provides helpers used by other tests as well: fill and click act on the newest window of the
 * current UI, and admin opens an en_GB UI with the admin as user. The test walks one user through
 * UserComponent, checking each effect through Login, User and Image. It creates the user in a new
 * group plus the admin group, has a second user of the same name refused, then changes the
 * password and groups. It uploads two images, the second replacing the first, and deletes the
 * user.
 */
package at.alletec.vaadin;

import static org.junit.Assert.*;

import at.alletec.TestSupport;
import at.alletec.ci.Image;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.user.Group;
import at.alletec.user.User;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;

import org.junit.Test;

public class UserComponentTest {

	/** Sets the field with that caption in the window opened last. */
	@SuppressWarnings("unchecked")
	static Window fill(String caption, Object value) {
		// The newest window is taken to be the last in the UI's window collection; it is returned
		// so callers can inspect the form later.
		Window win = (Window) UI.getCurrent().getWindows().toArray()[UI.getCurrent().getWindows().size() - 1];
		// The value is passed as is, so it has to suit the field: a String for text, a Boolean for
		// check boxes, a Set of ids for Groups.
		WindowFinder.find(win, AbstractField.class, caption).setValue(value);
		return win;
	}

	static void click(String caption) {
		Window win = (Window) UI.getCurrent().getWindows().toArray()[UI.getCurrent().getWindows().size() - 1];
		WindowFinder.find(win, Button.class, caption).click();
	}

	/**
	 * en_GB makes the English captions used by fill and click match.
	 */
	static WindowManager admin() throws Exception {
		TreeDBui ui = TestSupport.openUI("en_GB");
		WindowManager.setUser(TestSupport.admin());
		return ui.getWindowManager();
	}

	@Test
	public void createdUserLogsInAndModifyChangesPasswordGroupsAndImage() throws Exception {
		WindowManager wm = admin();
		Group g = Base.save(null, new Group("ucGroup" + System.nanoTime(), null));
		String name = "uc" + System.nanoTime();
		UserComponent uc = new UserComponent(wm);
		uc.openWindow();
		uc.addData();
		fill("Name", name);
		fill("Password", "pw-one");
		// Membership in the admin group is what makes the new user an administrator.
		fill("Groups", new HashSet<>(Arrays.asList(g.getHistId(), Group.getAdmin().getHistId())));
		click("OK");
		// Login gives the user for the right password and null for a wrong one, as checked after
		// the password change.
		User u = Login.login(name, "pw-one");
		assertNotNull(u);
		assertTrue(User.isAdmin(null, u));
		// a second user of that name is refused
		uc.addData();
		fill("Password", "x");
		// The form is kept so its Name field error can be checked after OK, and it is closed by
		// hand afterwards.
		Window form = fill("Name", name);
		click("OK");
		assertNotNull(WindowFinder.find(form, AbstractField.class, "Name").getComponentError());
		form.close();

		uc.modifyData(u.getHistId());
		fill("Password", "pw-two");
		// The groups are replaced, not added to, so dropping the admin group takes away admin
		// rights.
		fill("Groups", Collections.singleton(g.getHistId()));
		click("OK");
		assertNull(Login.login(name, "pw-one"));
		u = Login.login(name, "pw-two");
		assertEquals(Collections.singleton(g.getHistId()), u.getGroups());
		assertFalse(User.isAdmin(null, u));

		// the image button opens the upload; an upload replaces the former image
		uc.modifyData(u.getHistId());
		click("Image");
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// Each upload stores a new image for the user; the first id is kept to show it is gone
		// after the second upload.
		uc.setUploadMemoryData(null, png.toByteArray(), MimeType.PNG);
		int first = User.load(null, name).getImage();
		uc.setUploadMemoryData(null, png.toByteArray(), MimeType.PNG);
		int second = User.load(null, name).getImage();
		// The width of 4 comes from the 4×3 PNG above.
		assertEquals(4, Image.load(null, second).getWidth());
		assertNull(Image.load(null, first));

		// deleteData acts on the selected row of the main table, and deleting the user removes its
		// image too.
		WindowFinder.find(uc.getMainLayout(), Table.class, null).setValue(Collections.singleton(u.getHistId()));
		uc.deleteData();
		assertNull(User.load(null, name));
		assertNull(Image.load(null, second));
	}
}
