/*
 * Browser test that loads the app in Firefox and checks that no label exists at first. It then
 * clicks the "Click Me" button twice and expects one new "Thank you for clicking" label after each
 * click.
 */
package at.fenlavex.vaadin;

import com.vaadin.testbench.ScreenshotOnFailureRule;
import com.vaadin.testbench.TestBenchTestCase;
import com.vaadin.testbench.elements.ButtonElement;
import com.vaadin.testbench.elements.LabelElement;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.openqa.selenium.firefox.FirefoxDriver;

/**
 * Needs a server already serving the AlleTec app on localhost port 8080; the test does not start
 * one.
 */
public class AlletecTest extends TestBenchTestCase {

    /**
     * With true as the second argument, a screenshot is taken when a test fails, and the Firefox
     * session opened in setUp is quit after each test.
     */
    @Rule
    public ScreenshotOnFailureRule screenshotOnFailureRule = new ScreenshotOnFailureRule(this, true);

    @Before
    public void setUp() throws Exception {
    	setDriver(new FirefoxDriver());
    }

    private void openTestUrl() {
     	getDriver().get("http://localhost:8080/AlleTec");
   
    }

    @Test
    public void testClickButton() throws Exception {
        openTestUrl();
        
         	// The label count starts at zero, so the later counts of 1 and 2 each come from one
         	// click.
         	Assert.assertFalse($(LabelElement.class).exists());
        ButtonElement clickMeButton = $(ButtonElement.class).caption("Click Me")
                .first();
        clickMeButton.click();
        Assert.assertEquals(1, $(LabelElement.class).all().size());
        Assert.assertEquals("Thank you for clicking", $(LabelElement.class)
                .first().getText());
        clickMeButton.click();
        List<LabelElement> allLabels = $(LabelElement.class).all();
        Assert.assertEquals(2, allLabels.size());
        LabelElement lastLabel = allLabels.get(1);
        Assert.assertEquals("Thank you for clicking", lastLabel.getText());
    }
}
