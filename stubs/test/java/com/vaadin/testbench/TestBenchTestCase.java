/* Stand-in for the TestBenchTestCase of Vaadin TestBench (not served by Maven Central): holds the Selenium driver and starts element queries. */
package com.vaadin.testbench;

import org.openqa.selenium.WebDriver;

/**
 * Base class of browser tests: keeps the driver and builds queries with {@link #$(Class)}.
 */
public abstract class TestBenchTestCase {

	private WebDriver driver;

	public void setDriver(WebDriver driver) {
		this.driver = driver;
	}

	public WebDriver getDriver() {
		return driver;
	}

	/**
	 * A query for all elements of the given type on the current page.
	 */
	public <T extends TestBenchElement> ElementQuery<T> $(Class<T> type) {
		if (driver == null) {
			throw new IllegalStateException("no driver set");
		}
		return new ElementQuery<T>(type, driver);
	}
}
