/* Stand-in for the ElementQuery of Vaadin TestBench (not served by Maven Central): finds components by CSS class, optionally filtered by caption. */
package com.vaadin.testbench;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * A query for the components of one element class. Before each search it waits until the Vaadin
 * clients of the page have no request in progress, so the page shows the server's last answer.
 */
public class ElementQuery<T extends TestBenchElement> {

	private static final Duration WAIT = Duration.ofSeconds(20);
	private static final String IDLE_SCRIPT = "var v = window.vaadin;"
			+ " if (!v || !v.clients) { return false; }"
			+ " var n = 0;"
			+ " for (var k in v.clients) { n++; if (v.clients[k].isActive()) { return false; } }"
			+ " return n > 0;";

	private final Class<T> type;
	private final WebDriver driver;
	private final String caption;

	ElementQuery(Class<T> type, WebDriver driver) {
		this(type, driver, null);
	}

	private ElementQuery(Class<T> type, WebDriver driver, String caption) {
		if (type.getAnnotation(TestBenchElement.Css.class) == null) {
			throw new IllegalArgumentException(type.getName() + " has no @Css selector");
		}
		this.type = type;
		this.driver = driver;
		this.caption = caption;
	}

	/**
	 * This query limited to the components whose caption is the given text.
	 */
	public ElementQuery<T> caption(String caption) {
		return new ElementQuery<T>(type, driver, caption);
	}

	public boolean exists() {
		return !all().isEmpty();
	}

	/**
	 * The first matching component in page order.
	 * @throws NoSuchElementException when none matches
	 */
	public T first() {
		List<T> all = all();
		if (all.isEmpty()) {
			throw new NoSuchElementException("no " + type.getSimpleName()
					+ (caption == null ? "" : " with caption \"" + caption + "\""));
		}
		return all.get(0);
	}

	/**
	 * All matching components in page order.
	 */
	public List<T> all() {
		waitForVaadin();
		String css = type.getAnnotation(TestBenchElement.Css.class).value();
		List<T> result = new ArrayList<T>();
		for (WebElement e : driver.findElements(By.cssSelector(css))) {
			T element = create(e);
			if (caption == null || caption.equals(element.getCaption())) {
				result.add(element);
			}
		}
		return result;
	}

	private T create(WebElement e) {
		T element;
		try {
			element = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(type.getName() + " needs a no-argument constructor", ex);
		}
		element.wrap(e);
		return element;
	}

	/** Waits until the page has a Vaadin client and none is busy; gives up after WAIT. */
	private void waitForVaadin() {
		if (!(driver instanceof JavascriptExecutor)) {
			return;
		}
		long end = System.nanoTime() + WAIT.toNanos();
		while (System.nanoTime() < end) {
			if (Boolean.TRUE.equals(((JavascriptExecutor) driver).executeScript(IDLE_SCRIPT))) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
