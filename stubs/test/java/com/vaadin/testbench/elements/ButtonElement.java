/* Stand-in for the ButtonElement of Vaadin TestBench (not served by Maven Central): a Vaadin 7 button (.v-button), captioned by its .v-button-caption text. */
package com.vaadin.testbench.elements;

import com.vaadin.testbench.TestBenchElement;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

@TestBenchElement.Css(".v-button")
public class ButtonElement extends TestBenchElement {

	@Override
	protected String getCaption() {
		List<WebElement> caption = getWrappedElement().findElements(By.className("v-button-caption"));
		return caption.isEmpty() ? getText() : caption.get(0).getText();
	}
}
