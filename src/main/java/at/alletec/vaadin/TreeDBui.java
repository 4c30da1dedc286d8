/*
 * Vaadin UI for one browser window: it picks the theme and language, waits for the optional
 * initial login, then builds a split layout with the WindowManager menu bar above its tab sheet.
 * init first checks the startup state of TreeDBservlet and, if the database setup failed, shows
 * the stack trace or a generic message instead of the application. URI fragments decide which tab
 * is selected, and a fragment starting with "map!" opens Google Maps. While attached, the UI is
 * registered with Broadcaster and turns each sensor broadcast into a browser notification and an
 * alert sound, pushed to the client.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.db.LockingIface;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.util.SharedComponents;
import at.alletec.util.text.TextGroup;
import at.alletec.vaadin.measureddata.MeasuredDataDB;

import com.porotype.webnotifications.WebNotification;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Title;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import java.util.HashMap;

import javax.servlet.http.Cookie;

import org.vaadin.viritin.util.BrowserCookie;

@Theme("alletec")
@Title("AlleTec")
@Push
public class TreeDBui extends UI implements LockingIface, Broadcaster.BroadcastListener
{
   private VerticalSplitPanel  mainLayout;
   /**
    * The session-wide locale, also stored through WindowManager.setLocale; it is replaced when the
    * login window returns a different one.
    */
   private Locale              locale;
   private WindowManager       windowManager;
   /**
    * Defaults to alletec and is overridden by a theme name stored in the session.
    */
   private WindowManager.Theme theme;
   private WebBrowser          clientBrowser;
   /**
    * Raw value of the UILANGUAGE cookie; null when the browser sent none.
    */
   private String              uiLocale;
   
   public WindowManager getWindowManager()
   {
      return windowManager;
   }
   
   public VerticalSplitPanel getMainLayout()
   {
      return mainLayout;
   }
   
   public WebBrowser getClientWebBrwoser()
   {
      return clientBrowser;
   }
   
   private void buildUI(WindowManager.Theme defaultTheme, Locale locale)
   {
      try
      {
         windowManager = new WindowManager(defaultTheme, 3, locale);
         mainLayout = new VerticalSplitPanel();
         // The menu bar row is 25 pixels high, or 31 under the Valo theme; the split is locked so
         // the user cannot drag it.
         int yPos = 25;
         if (windowManager.isValoTheme())
            yPos = 31;
         mainLayout.setSplitPosition(yPos, Sizeable.Unit.PIXELS);
         mainLayout.addStyleName("small");
         mainLayout.setFirstComponent(windowManager.getMenuBar());
         mainLayout.setLocked(true);
         mainLayout.setSecondComponent(windowManager.getTabSheet());
         setContent(mainLayout);
         // Selects the fragment the page was loaded with, prefixed by "!-1:::".
         windowManager.selectByFragment("!-1:::" + Page.getCurrent().getUriFragment());
         getPage().addUriFragmentChangedListener(new Page.UriFragmentChangedListener()
         {
            @Override
            public void uriFragmentChanged(Page.UriFragmentChangedEvent source)
            {
               // A change to the fragment WindowManager already shows is ignored, so the same tab
               // is not selected again.
               if (windowManager.getActualURIfragment().equals(source.getUriFragment()))
                  return;
               String uriFrg = source.getUriFragment();
               // Example: "map!xyz" passes "xyz" to GoogleMaps.showMaps; any other fragment, null
               // included, goes to selectByFragment.
               if (uriFrg != null && uriFrg.startsWith("map!"))
               {
                  try
                  {
                     GoogleMaps.showMaps(uriFrg.substring("map!".length()), windowManager);
                  }
                  catch (Exception e)
                  {
                     SharedComponents.showStackTrace(e);
                  }
               }
               else
               {
                  windowManager.selectByFragment(uriFrg);
               }
            }
         });
      }
      catch (Exception e)
      {
         // On failure the window gets an empty layout and the stack trace is shown through
         // SharedComponents.
         setContent(new VerticalLayout());
         SharedComponents.showStackTrace(e);
      }
   }
   
   private void showError(String errMsg)
   {
      VerticalLayout content = new VerticalLayout();
      Label label = new Label("");
      // HTML mode renders errMsg as markup; stack traces arrive wrapped in pre tags by
      // getStackTraceHTML.
      label.setContentMode(ContentMode.HTML);
      label.setValue(errMsg);
      content.addComponent(label);
      setContent(content);
   }
   
   @Override
   protected void init(VaadinRequest request)
   {
      clientBrowser = UI.getCurrent().getPage().getWebBrowser();
      theme = WindowManager.Theme.alletec;
      // The language chosen at an earlier initial login comes back in the UILANGUAGE cookie.
      if (request.getCookies() != null)
      {
         for (Cookie c : request.getCookies())
         {
            if (TreeDBservlet.Cookie.UILANGUAGE.name().equals(c.getName()))
               uiLocale = c.getValue();
         }
      }
      
      // Registered before anything can fail, so even an error page receives broadcasts until
      // detach unregisters it.
      Broadcaster.register(this);
      try
      {
         final String themeName = WindowManager.getSessionValue("theme");
         if (themeName != null)
            theme = WindowManager.Theme.valueOf(themeName);
         setTheme(theme.name());
         /*
          * The locale is already set in case it's an internal change ...
          * otherwise set it because this is the initial login procedure
          */
         locale = WindowManager.getLocale();
         // Locale order: the one already in the session, else the UILANGUAGE cookie, else the
         // browser locale, each mapped to the nearest supported Locale.
         if (locale == null)
         {
            if (uiLocale == null)
               locale = Locale.getNearestLocale(TreeDBservlet.getWebBrowserLocale().toString());
            else
               locale = Locale.getNearestLocale(uiLocale);
            WindowManager.setLocale(locale);
         }
         TextGroup group = SharedData.getInstance().getGUI(locale);
         // The application is built only when initDB ran and finished without an exception.
         if (TreeDBservlet.getException() == null && TreeDBservlet.isInitialized())
         {
            // When initial login is required and the session has no user yet, the UI is built only
            // after the login window closes.
            if (TreeDBservlet.isInitialLoginRequired() && WindowManager.getUser() == null)
            {
               final Login login = new Login(false, true, group, locale);
               login.getWindow().addCloseListener(new Window.CloseListener()
                  {
                     @Override
                     public void windowClose(Window.CloseEvent e)
                     {
                        try
                        {
                           final Locale l = login.getLocale();
                           // The locale is switched only when both the Locale value and the
                           // language differ from the current ones; the cookie stores the new
                           // locale's name for the next init.
                           if (!l.getLocale().equals(locale.getLocale()) && !l.getLanguage().equals(locale.getLanguage()))
                           {
                              /*
                               * The selected window locale is different from
                               * the locale selected at log in, so the new
                               * locale must be set ...
                               */
                              locale = l;
                              WindowManager.setLocale(locale);
                              BrowserCookie.setCookie(TreeDBservlet.Cookie.UILANGUAGE.name(), locale.getLocale().name());
                           }
                           // Runs on every close of the login window, whether or not the locale
                           // changed.
                           buildUI(theme, locale);
                        }
                        catch (Exception ex)
                        {
                           showError(TreeDBservlet.getStackTraceHTML(ex));
                        }
                     }
                  });
            }
            else
            {
               buildUI(theme, locale);
            }
         }
         else
         {
            String errorMsg;
            if (TreeDBservlet.getException() != null)
            {
               errorMsg = TreeDBservlet.getStackTraceHTML(TreeDBservlet.getException());
            }
            else
            {
               // Reached when initDB never ran, because isInitialized stays false until it starts.
               errorMsg = "Unspecific error: " + TreeDBservlet.class.getSimpleName() + " init failed!";
            }
            showError(errorMsg);
         }
      }
      catch (Exception e)
      {
         showError(TreeDBservlet.getStackTraceHTML(e));
      }
   }
   
   @Override
   public void detach()
   {
      // Unregistering first stops Broadcaster from calling into a UI that is being detached.
      Broadcaster.unregister(this);
      super.detach();
   }
   
   @Override
   public void receiveBroadcast(final HashMap<String, Object> map)
   {
      // Broadcasts arrive on another thread, so UI.access locks the session before components are
      // touched; @Push then sends the change to the browser.
      access(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               StringBuffer info = new StringBuffer();
               // The map must hold domain, sensor, device, date (a Long handed to formatDate),
               // text and class (a Long); a missing entry raises an exception that is only
               // printed.
               Domain d = (Domain) map.get("domain");
               CI sensor = (CI) map.get("sensor");
               CI device = (CI) map.get("device");
               info.append("<b>Date</b>: ");
               info.append(MeasuredDataDB.formatDate.format(((Long) map.get("date")).longValue()));
               info.append("<br><b>Device</b>: ");
               info.append(device.getName());
               info.append("<br><b>Sensor</b>: ");
               info.append(sensor.getName());
               info.append("<br><b>Text</b>: ");
               info.append((String) map.get("text"));
               String message = "Device: " + device.getName();
               message += " - Sensor: " + sensor.getName() + ": " + (String) map.get("text");
               String url = TreeDBservlet.getInternalServerURL();
               if (url == null)
                  url = TreeDBservlet.getServerURL();
               url += "media/" + d.getHistId() + "/0/0/0/fire.gif";
               WebNotification webNotification = new WebNotification(TreeDBui.this);
               webNotification.requestPermission();
               String header;
               // Class 1 gives the header "Warning"; every other value gives "Alert".
               if (((Long) map.get("class")).longValue() == 1L)
               {
                  header = "Warning";
               }
               else
               {
                  header = "Alert";
               }
               webNotification.show(header, message, url);
               // info is the HTML version of the message, shown alongside the sound.
               SharedComponents.playSound("Alert", info.toString());
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      });
   }
}
