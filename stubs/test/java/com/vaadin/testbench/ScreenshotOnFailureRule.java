/* Stand-in for the ScreenshotOnFailureRule of Vaadin TestBench (not served by Maven Central): a JUnit 4 rule that saves a screenshot of a failed test and can quit the driver. */
package com.vaadin.testbench;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * On failure writes target/screenshots/Class-method.png when the driver can take screenshots;
 * after each test quits the driver if asked to.
 */
public class ScreenshotOnFailureRule extends TestWatcher {

	private static final File DIRECTORY = new File("target", "screenshots");

	private final TestBenchTestCase holder;
	private final boolean quitDriverOnFinish;

	public ScreenshotOnFailureRule(TestBenchTestCase holder, boolean quitDriverOnFinish) {
		this.holder = holder;
		this.quitDriverOnFinish = quitDriverOnFinish;
	}

	@Override
	protected void failed(Throwable e, Description description) {
		WebDriver driver = holder.getDriver();
		if (!(driver instanceof TakesScreenshot)) {
			return;
		}
		File file = new File(DIRECTORY, description.getTestClass().getSimpleName() + "-"
				+ description.getMethodName() + ".png");
		try {
			byte[] png = ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
			Files.createDirectories(DIRECTORY.toPath());
			Files.write(file.toPath(), png);
		} catch (IOException | WebDriverException ex) {
			// the test has failed already; a missing screenshot must not hide that failure
			System.err.println("Screenshot " + file + " not saved: " + ex);
		}
	}

	@Override
	protected void finished(Description description) {
		WebDriver driver = holder.getDriver();
		if (quitDriverOnFinish && driver != null) {
			driver.quit();
		}
	}
}
