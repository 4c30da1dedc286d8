package at.alletec.vaadin.test;

import at.alletec.domain.Domain;
import at.alletec.vaadin.Broadcaster;
import java.io.IOException;
import java.util.HashMap;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.*;

/** throwaway (not to be committed): sends one alert broadcast */
@WebServlet("/tmpalert")
public class RestTmpAlertServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			Domain d = Domain.get(1);
			HashMap<String, Object> map = new HashMap<>();
			map.put("domain", d);
			map.put("sensor", d.getCI("Alice"));
			map.put("device", d.getCI("Information"));
			map.put("date", System.currentTimeMillis());
			map.put("text", "Smoke detected");
			map.put("class", 2L);
			Broadcaster.broadcast(map);
			resp.getWriter().print("sent");
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
