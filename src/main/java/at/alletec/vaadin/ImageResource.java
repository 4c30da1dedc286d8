/*
 * Holds a resource with the width and height it is displayed at, fixed at construction;
 * MediaLoader.loadCIimage passes the original size or the scaled one.
 */
package at.alletec.vaadin;

import com.vaadin.server.Resource;

/**
 * An image resource with its size in pixels.
 */
public class ImageResource {

	private final Resource resource;
	private final int width;
	private final int height;

	public ImageResource(Resource resource, int width, int height) {
		this.resource = resource;
		this.width = width;
		this.height = height;
	}

	public Resource getResource() {
		return resource;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
