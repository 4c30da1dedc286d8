/* Stand-in for the TestBenchElement of Vaadin TestBench (not served by Maven Central): wraps a Selenium WebElement. */
package com.vaadin.testbench;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.WebElement;

/**
 * A rendered Vaadin component. Subclasses name the CSS selector of their component with
 * {@link Css} and need a no-argument constructor; {@link ElementQuery} creates them.
 */
public class TestBenchElement {

	/** The CSS selector that finds the components of an element class. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Css {
		String value();
	}

	private WebElement element;

	void wrap(WebElement element) {
		this.element = element;
	}

	public WebElement getWrappedElement() {
		return element;
	}

	public void click() {
		element.click();
	}

	public String getText() {
		return element.getText();
	}

	/**
	 * The caption that {@link ElementQuery#caption(String)} compares: the visible text here;
	 * subclasses whose caption is a part of the component override it.
	 */
	protected String getCaption() {
		return getText();
	}
}
