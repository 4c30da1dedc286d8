/*
 * Servlet that, once Vaadin has initialized it, reads init parameters and system properties into
 * static settings, creates the shared DAO interface and then attaches each domain's REST and HTTP
 * interface objects. All state is static, so every UI reads the same server URLs, admin password,
 * login flag and startup exception through the static getters. initDB never throws: a failure is
 * kept in the exception field, and TreeDBui then shows its stack trace instead of the application.
 * destroy closes the DAO interface when one was created.
 */
package at.alletec.vaadin;

import at.alletec.db.Base;
import at.alletec.db.DAO;
import at.alletec.db.DAOiface;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.rest.HTTPiface;
import at.alletec.rest.RESTiface;
import at.alletec.util.DBClassLoader;
import at.alletec.util.FileStorage;
import at.alletec.util.Stream;

import com.vaadin.server.Page;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SessionDestroyEvent;
import com.vaadin.server.SessionDestroyListener;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinServlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.jsoup.nodes.Document;

@SuppressWarnings("serial")
public class TreeDBservlet extends VaadinServlet implements SessionInitListener, SessionDestroyListener
{
   
   public enum Cookie
   {
      UILANGUAGE
   }
   
   private final static Logger    logger           = Logger.getLogger(TreeDBservlet.class.getName());
   private static final long      serialVersionUID = 1L;
   /**
    * Taken from the alletec.adminPassword system property, else from the adminPassword init
    * parameter; null when both are absent or the value is shorter than five characters.
    */
   private static String          adminPassword;
   /**
    * Created once by initDB; it stays null if initDB fails before the DAO is built, which is why
    * destroy checks it.
    */
   private static DAOiface        daoIface         = null;
   /**
    * Failure of the last initDB run, null after success; TreeDBui renders it as the error page.
    */
   private static Exception       exception        = null;
   /**
    * Set true at the very start of initDB, so it is also true after a failed run; callers must
    * check exception as well.
    */
   private static boolean         DAOinit          = false;
   /**
    * Public base URL without its trailing slash followed by contextURL, so once set it always ends
    * in "/".
    */
   private static String          serverURL;
   private static String          internalServerURL;
   /**
    * The context path followed by "/", or just "/" for the root context.
    */
   private static String          contextURL;
   private static boolean         writePersistenceCfg;
   private static Document        document;
   private static boolean         initialLoginRequired;;
   
   @Override
   protected void servletInitialized() throws ServletException
   {
      super.servletInitialized();
      try
      {
         // initDB runs first because it creates the DAO interface; it stores its failures instead
         // of throwing, so initExternalIfaces still runs afterwards.
         initDB();
         initExternalIfaces();
      }
      catch (Exception e)
      {
         // initDB records its own failures in the static exception, and each domain's interface
         // errors are printed in initExternalIfaces, so only loading the domain list fails here.
         e.printStackTrace();
      }
   }
   
   @Override
   public void destroy()
   {
      if (daoIface != null)
      {
         daoIface.close();
      }
      super.destroy();
   }
   
   public static String getStackTrace(Exception e)
   {
      StringWriter trace = new StringWriter();
      // Renders the full trace, including causes, exactly as printStackTrace prints it.
      e.printStackTrace(new PrintWriter(trace));
      return trace.toString();
   }
   
   public static String getStackTraceHTML(Exception e)
   {
      // The code and pre tags keep the line breaks when the string is shown in TreeDBui's HTML
      // label.
      String str = getStackTrace(e);
      StringBuffer buf = new StringBuffer();
      buf.append("<code><pre>");
      buf.append(str);
      buf.append("</pre></code>");
      return buf.toString();
   }
   
   /**
    * Sets the REST and HTTP interfaces of each domain.
    */
   private void initExternalIfaces() throws Exception
   {
      // Loads the Domain entities; an exception here reaches servletInitialized, which only prints
      // it.
      List<? extends Base> list = Base.loadEntities(null, Domain.class, null, false);
      for (Base d : list)
      {
         // a domain whose interfaces fail to load leaves the others theirs
         try
         {
            initExternalIfaces((Domain) d);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * Loads the domain's REST and HTTP interface classes through a per-domain class loader. Each
    * class must have a public constructor taking a Domain.
    */
   public static void initExternalIfaces(Domain domain) throws Exception
   {
      DBClassLoader ccl = new DBClassLoader(domain);
      // Either class name may be null; that interface is then left unset on the domain.
      if (domain.getRESTifaceClass() != null)
      {
         Class<?> c = ccl.findClass(domain.getRESTifaceClass());
         System.out.println("Set REST interface for domain:" + domain.getName());
         // The domain is reloaded by its hist id, and the new instance is the one passed to the
         // constructor and given the interface, not the caller's object.
         domain = Domain.load(domain.getHistId());
         // getDeclaredConstructor(Domain.class) throws NoSuchMethodException when the class has no
         // such constructor; the caller catches and prints it per domain.
         RESTiface restIface = (RESTiface) c.getDeclaredConstructor(Domain.class).newInstance(domain);
         domain.setRESTiface(restIface);
      }
      if (domain.getHTTPifaceClass() != null)
      {
         Class<?> c = ccl.findClass(domain.getHTTPifaceClass());
         System.out.println("Set HTTP interface for domain:" + domain.getName());
         // Reloaded again, so the HTTP interface goes onto a fresh instance, not onto the one that
         // just received the REST interface.
         domain = Domain.load(domain.getHistId());
         HTTPiface httpIface = (HTTPiface) c.getDeclaredConstructor(Domain.class).newInstance(domain);
         domain.setHTTPiface(httpIface);
      }
   }
   
   private void initDB()
   {
      try
      {
         System.out.println("Init database");
         // Reset so that getException returns null after a successful run.
         exception = null;
         final String errMsg = TreeDBservlet.class.getSimpleName() + ".sessionInit(): ";
         DAOinit = true;
         // The fileStorage init parameter, when present, gives FileStorage its directory;
         // otherwise it is initialized without one.
         String tmpDir = getInitParameter("fileStorage");
         if (tmpDir != null)
            FileStorage.init(tmpDir, true);
         else
            FileStorage.init(null, false);
         serverURL = getInitParameter("serverURL");
         if (serverURL == null)
         {
            // Throwing here skips every later setting and leaves daoIface null; the catch at the
            // end stores the exception.
            throw new Exception(errMsg + "missing init-param 'serverURL' in web.xml!");
         }
         internalServerURL = getInitParameter("internalServerURL");
         // Only the exact string "true" turns the initial login on; a missing or any other value
         // leaves it off.
         initialLoginRequired = "true".equals(getInitParameter("initialLoginRequired"));
         // An empty context path takes the else branch and also yields "/".
         if (getServletContext().getContextPath().equals("/"))
            contextURL = "/";
         else
            contextURL = getServletContext().getContextPath() + "/";
         if (serverURL.endsWith("/"))
         {
            serverURL = serverURL.substring(0, serverURL.length() - 1);
         }
         serverURL += contextURL;
         if (internalServerURL != null)
         {
            // Trimmed and extended the same way as serverURL; when not configured it stays null
            // and callers fall back to serverURL.
            if (internalServerURL.endsWith("/"))
            {
               internalServerURL = internalServerURL.substring(0, internalServerURL.length() - 1);
            }
            internalServerURL += contextURL;
         }
         Properties props = System.getProperties();
         // The system property takes precedence over the init parameter.
         adminPassword = props.getProperty("alletec.adminPassword");
         if (adminPassword == null)
            adminPassword = getInitParameter("adminPassword");
         else
            logger.log(Level.INFO, "Parameter 'adminPassword' passed from external source");
         // A password under five characters is dropped: "abcd" becomes null, while "abcde" is
         // kept.
         if (adminPassword != null && adminPassword.length() < 5)
            adminPassword = null;
         writePersistenceCfg = true;
         DAO.PERSISTENCE_CFG_CREATE_STRATEGY creationStrategy = null;
         // An unknown name makes valueOf throw IllegalArgumentException, which the outer catch
         // stores as the init failure; without the parameter the strategy stays null.
         String tmp = getInitParameter("persistenceCfgCreateStrategy");
         if (tmp != null)
            creationStrategy = DAO.PERSISTENCE_CFG_CREATE_STRATEGY.valueOf(tmp);
         /*
          * DAO initiation
          */
         String daoParam = props.getProperty("alletec.database");
         // the parameter holds the database credentials, so only its presence is logged
         logger.log(Level.INFO, "Data form prop: " + (daoParam != null ? "set" : "null"));
         if (daoParam == null)
            daoParam = getInitParameter("database");
         else
            logger.log(Level.INFO, "Parameter 'database' passed from external source");
         if (daoParam == null)
         {
            throw new Exception(errMsg + "missing init-param 'database' in web.xml!");
         }
         // The pipe-separated value needs exactly seven fields: layer, JPA implementation,
         // database, DDL strategy and three strings passed unchanged to createDAOiface.
         // String.split drops trailing empty fields, so a value ending in empty fields fails this
         // count.
         String[] split = daoParam.split("\\|");
         if (split.length != 7)
         {
            throw new Exception(errMsg + "wrong number of DAO parameter - should be 7 parameter!");
         }
         DAOiface.PERSISTENCE_LAYER layer = null;
         // An unknown name is swallowed here and reported by the null check that follows, with a
         // more specific message.
         try
         {
            layer = DAOiface.PERSISTENCE_LAYER.valueOf(split[0]);
         }
         catch (Exception ex)
         {
         }
         if (layer == null)
         {
            throw new Exception(errMsg + "unknown DAOiface.PERSISTENCE_LAYER - null value!");
         }
         DAO.JPA_IMPL jpaImpl = null;
         try
         {
            jpaImpl = DAO.JPA_IMPL.valueOf(split[1]);
         }
         catch (Exception ex)
         {
         }
         // A JPA implementation is required only for the JPA layer.
         if (layer == DAOiface.PERSISTENCE_LAYER.JPA && jpaImpl == null)
         {
            throw new Exception(errMsg + "unknown DAO.JPA_IMPL - null value!");
         }
         DAO.DB db = null;
         try
         {
            db = DAO.DB.valueOf(split[2]);
         }
         catch (Exception ex)
         {
         }
         // The database type is required unless the implementation is OBJECTDB, and so it is also
         // required when no JPA implementation was given.
         if (jpaImpl != DAO.JPA_IMPL.OBJECTDB)
         {
            if (db == null)
            {
               throw new Exception(errMsg + "unknown DAO.DB - null value!");
            }
         }
         DAO.DDL_STRATEGY ddl = null;
         try
         {
            ddl = DAO.DDL_STRATEGY.valueOf(split[3]);
         }
         catch (Exception ex)
         {
         }
         if (ddl == null)
         {
            throw new Exception(errMsg + "unknown DAO.DDL_STRATEGY - null value!");
         }
         daoIface = DAO.createDAOiface(layer, jpaImpl, db, ddl, split[4], split[5], split[6], creationStrategy, null);
         tmp = getInitParameter("preferredLanguages");
         if (tmp != null)
         {
            // Comma-separated language codes, each trimmed: "de, en" registers de, then en, as
            // preferred locales.
            String[] languages = tmp.split(",");
            for (String s : languages)
            {
               Locale l = new Locale(s.trim());
               Locale.setPreferredLocale(l.getLanguage(), l.getLocale());
            }
         }
         Stream.setCharset(Charset.forName("UTF-8"));
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // Kept for getException, so the UI can show the failure instead of the application.
         exception = e;
      }
   }

   @Override
   public void sessionInit(SessionInitEvent event) throws ServiceException
   {
   }
   
   @Override
   public void sessionDestroy(SessionDestroyEvent event)
   {
      
   }
   
   public static Document getDocument()
   {
      return document;
   }
   
   public static Exception getException()
   {
      return exception;
   }
   
   public static boolean isInitialized()
   {
      return DAOinit;
   }
   
   public static String getServerURL()
   {
      return serverURL;
   }
   
   public static String getInternalServerURL()
   {
      return internalServerURL;
   }
   
   public static String getContextURL()
   {
      return contextURL;
   }
   
   public static boolean isWritePersistenceCfg()
   {
      return writePersistenceCfg;
   }
   
   public static boolean isInitialLoginRequired()
   {
      return TreeDBservlet.initialLoginRequired;
   }
   
   public static java.util.Locale getWebBrowserLocale()
   {
      // Reads the Page of the current request, so this only works on a thread serving a Vaadin
      // request or inside UI.access; elsewhere Page.getCurrent() returns null.
      return Page.getCurrent().getWebBrowser().getLocale();
   }
   
   public static String getAdminPassword()
   {
      return adminPassword;
   }
}
