/* Stand-in for the LabelElement of Vaadin TestBench (not served by Maven Central): a Vaadin 7 label (.v-label), captioned by its visible text. */
package com.vaadin.testbench.elements;

import com.vaadin.testbench.TestBenchElement;

@TestBenchElement.Css(".v-label")
public class LabelElement extends TestBenchElement {
}
