package at.alletec.vaadin.test;

import at.alletec.domain.Domain;
import at.alletec.http.HTTPmanager;
import at.alletec.http.HTTPmanager.HTTPmethod;
import at.alletec.rest.HTTPiface;
import at.alletec.util.Stream;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.nodes.TextNode;

/**
 * The HTTP interface of the sample domain: GET "cis" answers the names of its CIs as text, one a
 * line, POST "search" with the form parameter name the matching names as an HTML list, PUT
 * "setting?key=..." stores the request body as a setting of the domain.
 */
public class TestAlleTecHTTP implements HTTPiface {

	private final int domain;

	public TestAlleTecHTTP(Domain domain) {
		this.domain = domain.getHistId();
		HTTPmanager.register(domain, HTTPmethod.GET, "cis");
		HTTPmanager.register(domain, HTTPmethod.POST, "search");
		HTTPmanager.register(domain, HTTPmethod.PUT, "setting");
	}

	/** Writes the text in the server's charset. */
	static void answer(HttpServletResponse response, String type, String text) throws IOException {
		response.setContentType(type);
		response.setCharacterEncoding(Stream.getCharset().name());
		response.getWriter().print(text);
	}

	@Override
	public void doGET(String method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		answer(response, "text/plain", String.join("\n", TestAlleTecREST.names(domain, "")));
	}

	@Override
	public void doPOST(String method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String name = request.getParameter("name");
		if (name == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter name");
			return;
		}
		StringBuilder list = new StringBuilder("<ul>");
		for (String s : TestAlleTecREST.names(domain, name))
			list.append("<li>").append(new TextNode(s, "").outerHtml()).append("</li>");
		answer(response, "text/html", list.append("</ul>").toString());
	}

	@Override
	public void doPUT(String method, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String key = request.getParameter("key");
		if (key == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter key");
			return;
		}
		String value = new String(request.getInputStream().readAllBytes(), Stream.getCharset());
		answer(response, "text/plain", key + "=" + TestAlleTecREST.store(domain, key, value));
	}
}
