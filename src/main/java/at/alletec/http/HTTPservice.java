/*
 * Servlet that routes requests by the URI segment after the context and servlet prefix. GET
 * answers "status" with a version string, "domain" with the hist id of a named domain, and
 * "data/<id>/<method>" by handing off to that domain's HTTP interface; POST and PUT accept only
 * the data form. Before dispatch, each data request checks that the id parses, the domain exists,
 * it has an HTTP interface, and the method name was registered in HTTPmanager for that exact verb.
 */
package at.alletec.http;

import at.alletec.domain.Domain;
import at.alletec.http.HTTPmanager.HTTPmethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPservice extends HttpServlet {

	public static final String STATUS = "AlleTec HTTP Interface Version 0.1";
	
	public void doGet(HttpServletRequest request, 
						HttpServletResponse response)
													throws IOException, ServletException {
		
		String uri = request.getRequestURI();
		String context = request.getContextPath();
		// Example: "/AlleTec/http/data/5/list".split("/") gives ["", "AlleTec", "http", "data", "5",
		// "list"]. The leading slash yields an empty first element and a non-root context adds one
		// more, so the type sits at index 3, or at index 2 when the context path is empty.
		int pathIndex = 2;
		// A root deployment has context "" (length 0), so only a real context such as "/AlleTec"
		// shifts the index.
		if (context.length() > 1)
			pathIndex++;
		
		String[] path = uri.split("/");
		if (path.length <=  pathIndex) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incomplete request");
			return;
		}
		
		String type = path[pathIndex];
 	
		// http request for status
		if (type.equals("status")) {
			PrintWriter out = response.getWriter();

			out.println(STATUS);
			response.setContentType("text/html");
			return;
		}
	
		// Answers with the domain's hist id, or "-1" when the domain parameter is missing or
		// Domain.load throws; the reply is plain body text with a normal status, not an HTTP
		// error.
		if (type.equals("domain")) {
			String domainName = request.getParameter("domain");

			PrintWriter out = response.getWriter();
			
			if (domainName != null) {
				try {
					out.print(Domain.load(domainName).getHistId());
				} catch (Exception e) {
					out.print("-1");
				}
			} else
				out.print("-1");
			return;
		}	

		if (type.equals("data")) {
			
			pathIndex++;
			// Needs both an id segment and a method segment after "data": with path ["",
			// "AlleTec", "http", "data", "5"], pathIndex becomes 4 and 4 + 1 >= 5 rejects it.
			if (pathIndex + 1 >= path.length) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incomplete data request");
				return;
			}
			
			String domainId = path[pathIndex];
			
			int id = 0;
			try {
				// Any non-numeric or out-of-int-range segment, such as "abc", ends here with 400.
				id = Integer.parseInt(domainId);
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incorrect domain ID");
				return;
			}
			
			pathIndex++;
			
			String method = path[pathIndex];
			Domain domain = null;
			try {
				domain = Domain.get(id);
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error loading domain");
				return;
			}
		
			if (domain == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown domain");
				return;
			}

			if (domain.getHTTPiface() ==  null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No HTTP-support available for domain: " + domain.getName());
				return;
			}
			
			HTTPmethod rm = HTTPmanager.getMethod(domain, method);
			// Only names registered as GET are served here; a name registered for POST gets the
			// same "Unknown method" error as an unregistered one.
			if (rm != null && rm == HTTPmethod.GET) {
				domain.getHTTPiface().doGET(method, request, response);
				return;
			} else {
				
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown method");
				return;
			}
		}
			
		
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incorrect request");
		
	}
	
	
	
    /**
     * Creates or truncates the named file and writes the whole array to it.
     */
    public static void writeByteStream(String fileName, byte[] barray) throws Exception {
    	
        File file = new File(fileName);                                     
        FileOutputStream writer = new FileOutputStream(file);                  
        writer.write(barray, 0, barray.length);    
        writer.close();        
        
      }
	
	
	public void doPost(HttpServletRequest request, 
			HttpServletResponse response)
			throws IOException, ServletException {
		
		// POST and PUT share one routing path; the verb passed in is the one the registered method
		// must match.
		doPostMethod(HTTPmethod.POST, request, response);
	}
	
	
	public void doPut(HttpServletRequest request, 
			HttpServletResponse response)
			throws IOException, ServletException {
		
		doPostMethod(HTTPmethod.PUT, request, response);
	}
	
	
	public void doPostMethod(HTTPmethod httpMethod, HttpServletRequest request, 
			HttpServletResponse response)
			throws IOException, ServletException {
		
		
		// Same prefix calculation as doGet: the type sits at index 3 under a non-root context,
		// otherwise at index 2.
		String uri = request.getRequestURI();
		String context = request.getContextPath();
		int pathIndex = 2;
		if (context.length() > 1)
			pathIndex++;
		
		String[] path = uri.split("/");
		if (path.length <=  pathIndex) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incomplete request");
			return;
		}
		
		String type = path[pathIndex];
		
		if (type.equals("data")) {
			
			pathIndex++;
			if (pathIndex + 1 >= path.length) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incomplete data request");
				return;
			}
			
			String domainId = path[pathIndex];
			
			int id = 0;
			try {
				id = Integer.parseInt(domainId);
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Incorrect domain ID");
				return;
			}
			
			pathIndex++;
			
			String method = path[pathIndex];

			Domain domain = null;
			try {
				domain = Domain.get(id);
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Error loading domain");
				return;
			}
		
			if (domain == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown domain");
				return;
			}

			if (domain.getHTTPiface() ==  null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No HTTP-support available for domain: " + domain.getName());
				return;
			}			
		
			
			HTTPmethod rm = HTTPmanager.getMethod(domain, method);
			// A method name must be registered for exactly this verb, so one registered for PUT is
			// refused on POST and vice versa.
			if (rm == null || rm != httpMethod) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown method");
				return;
			}
		
			// Any verb other than POST, which from doPut is PUT, goes to doPUT.
			if (httpMethod == HTTPmethod.POST) {
				domain.getHTTPiface().doPOST(method, request, response);
			} else {
				domain.getHTTPiface().doPUT(method, request, response);
			}

		}		
	}
}
