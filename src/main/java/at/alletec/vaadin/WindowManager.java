/*
 * Keeps one browser session's desktop of database views in a Vaadin UI: a TabSheet whose first tab
 * is a splash label, floating windows that are visible only while that tab is selected, a catalog
 * window listing every domain, and a menu bar. The constructor builds the menus and catalog, and
 * it must run inside a Vaadin request because it reads the current page, response and session. The
 * catalog panels, the menus and selectByFragment call selectDB, which loads a per-domain class and
 * opens a window through openWindow. Windows move into tabs and back through windowToTab and
 * tabToWindow, and the window close listener calls closeWindow. windowMap, tabMap, internalMap,
 * onDesktop and the counters are shared by all of these and must change together.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.Event;
import at.alletec.domain.DBcategory;
import at.alletec.domain.DBcategoryMembership;
import at.alletec.domain.Domain;
import at.alletec.i18n.Locale;
import at.alletec.i18n.Locale.LANGUAGE;
import at.alletec.user.SecurityManager;
import at.alletec.user.User;
import at.alletec.util.DBClassLoader;
import at.alletec.util.SharedComponents;
import at.alletec.util.URIfragment;
import at.alletec.util.text.TextGroup;

import com.vaadin.event.FieldEvents;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TabSheet.Tab;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class WindowManager {

  /**
   * valotreedb makes the constructor set isValo; any other value keeps the non-Valo sizes, styles
   * and panel wrapping used throughout.
   */
  public enum Theme { valotreedb, alletec }

  /**
   * Applied to the desktop TabSheet in the constructor only when the Valo theme is active; the
   * field is static and not final, so a change affects managers built afterwards.
   */
  public static String VALO_TABSHEET_STYLE="framed compact-tabbar";
  private TabSheet desktop;
  private VerticalLayout vLayout=new VerticalLayout();
  private Accordion accordion;
  private Window dbCatalog=null;
  /**
   * Every open DomainComponent mapped to its Window, whether it currently floats or has been moved
   * into a tab; openWindow adds the entry and closeWindow removes it, so tabbed components also
   * remain keys here.
   */
  private HashMap<DomainComponent,Window> windowMap;
  /**
   * The DomainComponents currently shown as desktop tabs; its size decides whether the "all tabs
   * to window" menu item stays enabled.
   */
  private HashMap<DomainComponent,Tab> tabMap;
  private HashMap<DomainComponent,Long> lastUsedMap;
  /**
   * DomainComponents keyed by their internal id, so that selectByFragment can resolve the window
   * id carried in a URI fragment.
   */
  private HashMap<Integer, DomainComponent> internalMap;
  /**
   * Replaced on every buildCatalog, so only domains loaded in the latest catalog build can be
   * found by selectByFragment and updateDBvisibility.
   */
  private HashMap<Integer, Domain> domainMap; // domain histIds
  /**
   * True while the splash tab is selected and the floating windows are visible; selectByFragment
   * reads it to decide whether the windows must be shown before it focuses one.
   */
  private boolean isDesktop=true;
  /**
   * Number of open windows per domain, created lazily by selectDB and compared there with maxWin;
   * closeWindow decrements it.
   */
  private HashMap<Domain,AtomicInteger> windowDomainCounter;
  /**
   * Counts windows opened through selectDB; the "close all" item is enabled when the count becomes
   * 1 and disabled when it drops back to 0.
   */
  private int totalWindowCounter=0;
  /**
   * Windows that currently float on the desktop, including the catalog window; windows moved into
   * tabs are taken out, and the catalog is subtracted wherever the count decides whether "all
   * windows to tab" stays enabled.
   */
  private HashSet<Window> onDesktop;
  private Label splashScreen;
  private boolean catalogOpen=false;
  private TextGroup group;
  private Locale locale;
  private MenuItem winToTab, tabToWin;
  private MenuBar menubar;
  private MenuItem openCatalog, openDBmenu;
  private MenuItem closeAll;
  private MenuItem loginInfo, login;
  private MenuItem adminMenu;
  private VaadinResponse vaadinResponse;
  private int maxWin;
  private Theme theme;
  private boolean isValo;
  private HashMap<Integer,Tab> catTabMap;
  private HashMap<Integer,MenuItem> catMenuMap;
  /**
   * Free string store for this manager, guarded by its own monitor in putValue, getValue and
   * removeKey.
   */
  private HashMap<String,String> valueMap=new HashMap<>();
  private String actualURIfragment="";

  /**
   * Window cascade: field initializers run in order, so deltaX is 154-133=21 and deltaY is
   * 102-65=37. The first window goes to (139,65), and each occupied slot pushes the next one by
   * (21,37).
   */
  private final int startfirstWinX=139;
  private final int startfirstWinY=65; 
  private int nextWinX=133;
  private int nextWinY=65; 
  private final int deltaX=154-nextWinX;
  private final int deltaY=102-nextWinY;
  private HashMap<Domain,Panel> panelMap;
  private HashMap<Domain,MenuItem> menuMap;
  private HashMap<Domain,DBClassLoader> clazzLoaderMap=new HashMap<>(); 
  /**
   * Static Arial 13 plain metrics, taken from a 1x1 off-screen image, so string widths can be
   * measured on the server without a visible display.
   */
  private static Font fontArial = new Font("Arial", Font.PLAIN, 13);
  private static BufferedImage imageDummy = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB); // dummy image for the font metrics
  private static FontMetrics fmArial = imageDummy.getGraphics().getFontMetrics(fontArial);

  /**
   * Width of the text in pixels as measured with the shared Arial 13 metrics; a browser may render
   * the same text with a different width.
   */
  public static int getStringWidthInPixel(String text) {
    return fmArial.stringWidth(text); // text width in px
  }

  /**
   * Valo uses the "tiny" button style, the other theme "small".
   */
  public void addButtonStyle(Button button) {
    button.setStyleName(isValoTheme() ? "tiny":"small");
  }

  /**
   * Matches by histId rather than by instance, because selectDB gives each window its own freshly
   * loaded Domain object.
   */
  public boolean isDomainOpen(Domain domain) {
    for(DomainComponent d:windowMap.keySet()) {
      if(d.getDomain().getHistId()==domain.getHistId())
        return true;
    }
    for(DomainComponent t:tabMap.keySet()) {
      if(t.getDomain().getHistId()==domain.getHistId())
        return true;
    }
    return false;
  }

  /**
   * Plain session attribute helpers; VaadinSession.getCurrent needs a request thread, so these
   * static methods work only while a Vaadin request is being handled.
   */
  public static void setSessionValue(String key, String value) { 
    VaadinSession vaadinSession=VaadinSession.getCurrent();
    vaadinSession.setAttribute(key, value);
  }

  public static String getSessionValue(String key) { 
    VaadinSession vaadinSession=VaadinSession.getCurrent();
    return (String)vaadinSession.getAttribute(key);
  }

  /**
   * Returns null while no one is logged in, which the constructor relies on to decide between the
   * logon and logout menus.
   */
  public static User getUser() { 
    VaadinSession vaadinSession=VaadinSession.getCurrent();
    return (User)vaadinSession.getAttribute("user");
  }

  public Theme getTheme() {
    return theme;
  }

  public boolean isValoTheme() {
    return isValo;
  }

  public static void setUser(User user) { 
    Objects.requireNonNull(user,"WindowManager.setUser(): parameter user can't be null");
    VaadinSession vaadinSession=VaadinSession.getCurrent();
    vaadinSession.setAttribute("user", user);
  }

  /**
   * Clears the "user" attribute by setting it to null; getUser then returns null.
   */
  public static void resetUser() { 
    VaadinSession vaadinSession=VaadinSession.getCurrent();
    vaadinSession.setAttribute("user", null);
  }

  public static void setLocale(Locale locale) { 
    Objects.requireNonNull(locale,"WindowManager.setLocale(): parameter locale can't be null");
    VaadinSession vaadinSession=VaadinSession.getCurrent();
    vaadinSession.setAttribute("locale", locale);
  }

 public static Locale getLocale() { 
    VaadinSession vaadinSession=VaadinSession.getCurrent();
    return (Locale)vaadinSession.getAttribute("locale");
  }

  /**
   * Sorts the windows by Y and walks from the start slot, stepping by (deltaX,deltaY) while a
   * window sits exactly on the current slot. Windows at (139,65) and (160,102) give (181,139); if
   * the window with the smallest Y is not exactly on the start slot, the start slot is reused.
   */
  public void calcNextWindPos() {
    int x=startfirstWinX;
    int y=startfirstWinY;
    if(windowMap.size()>0) {
      Window[] list=windowMap.values().toArray(new Window[windowMap.size()]);
      Arrays.sort(list,new Comparator<Window>() {
        @Override
        public int compare(Window w1, Window w2) {
          return w1.getPositionY()-w2.getPositionY(); // sort Y
        }
      });
      for(Window w:list) {
        if(x==w.getPositionX() && y==w.getPositionY()) { // overlap
          x+=deltaX;
          y+=deltaY;
        } else
          break;
      }
    }
    nextWinX=x;
    nextWinY=y;
  }

  /**
   * Stores the fragment that resetURIfragment puts back into the browser address; null is
   * rejected.
   */
  public void setActualURIfragment(String fragment) {
    Objects.requireNonNull(fragment,"WindowManager.setActualURIfragment(): parameter fragment can't be null");
    actualURIfragment=fragment;
  }

  public String getActualURIfragment() {
    return actualURIfragment;
  }

  /**
   * Used by selectByFragment when a fragment names an unknown domain, so that the address bar
   * returns to the last accepted fragment.
   */
  public void resetURIfragment() {
    if(actualURIfragment!=null)
      Page.getCurrent().setUriFragment(actualURIfragment);
  }

  /**
   * Creates a new catalog Window on each call and gives it vLayout, the layout that buildCatalog
   * fills. Valo places it at y 70 with a width of 100px, otherwise at y 65 with 128px.
   */
  public void openCatalog(MenuItem db) {
    dbCatalog=new Window(getUItext("catalog"));
    dbCatalog.setPositionX(5);
    int yPos=65;
    int width=128;
    if(isValoTheme()) {
      yPos=70;
      width=100;
    }
    dbCatalog.setPositionY(yPos);
    dbCatalog.setHeight("632px");
    dbCatalog.setWidth(width+"px");
    dbCatalog.setResizable(true);
    dbCatalog.setEnabled(true);
    dbCatalog.setDraggable(true);
    dbCatalog.setClosable(true);
    dbCatalog.setContent(vLayout); 
    UI.getCurrent().addWindow(dbCatalog);
    onDesktop.add(dbCatalog);
    catalogOpen=true;

    // Runs for both the window's own close button and closeCatalog, so the menu text, onDesktop
    // and the flag stay in step however the catalog is closed.
    dbCatalog.addCloseListener(new Window.CloseListener() {
      @Override
      public void windowClose(Window.CloseEvent e) {
        openCatalog.setText(getUItext("catalogOpen"));
        onDesktop.remove(dbCatalog);
        catalogOpen=false;
      }
    });

  }

  /**
   * Closing fires the close listener registered in openCatalog, which also resets the menu text
   * and the onDesktop entry.
   */
  public void closeCatalog() {
    dbCatalog.close();
    catalogOpen=false;
  }

  public boolean isCatalogOpen() {
    return catalogOpen;
  }

  /**
   * dbCatalog is null until openCatalog has run, so this must not be called before it.
   */
  public void showCatalog(boolean f) {
    dbCatalog.setVisible(f);
  }

  /**
   * Iterates over a copy of onDesktop and only toggles windows whose visibility differs; isDesktop
   * records the chosen mode.
   */
  private void showWindowsOnDekstop(boolean f) {
    isDesktop=f;
    for(Window w:onDesktop.toArray(new Window[onDesktop.size()])) {
      if(w.isVisible()!=f)
        w.setVisible(f);
    }
  }

  /**
   * Adding the DomainComponent as tab content moves it out of its window, because a Vaadin
   * component has only one parent. The window is hidden but kept in windowMap so that tabToWindow
   * can put the content back. Selecting the new tab hides all floating windows.
   */
  public void windowToTab(SharedComponents share) throws Exception
  {
    Tab tab=desktop.addTab(share.getDomainComponent(),SharedComponents.getIstring(share.getDomain().getAlias(),share.getLanguage(),share.getDomain().getName()));
    tabMap.put(share.getDomainComponent(),tab);
    int small=share.getDomain().getSmallIcon();
    if(small!=0)
      tab.setIcon(MediaLoader.loadIcon(null,small));
    share.setLastUsed();
    tab.setClosable(true);
    desktop.setSelectedTab(share.getDomainComponent());
    Window win=windowMap.get(share.getDomainComponent());
    onDesktop.remove(win);
    // The catalog window is not a database window, so it is subtracted before deciding whether
    // anything is left to move into tabs.
    int counter=onDesktop.size();
    if(onDesktop.contains(dbCatalog)) counter--;
    if(counter==0) winToTab.setEnabled(false);
    tabToWin.setEnabled(true);
    win.setVisible(false);
    showWindowsOnDekstop(false);
    isDesktop=false;
  }

   /**
    * Inverts windowMap to look up the component of each floating window. The catalog has no entry
    * and is skipped. The last component moved becomes the selected tab; when only the catalog
    * floated, share stays null and no tab is selected.
    */
   public void allWindowsToTab() throws Exception 
  {
    if(onDesktop.size()==0) return;
    SharedComponents share=null;
    HashMap<Window,DomainComponent> wmap=(HashMap<Window,DomainComponent>)SharedComponents.invertHashMap(windowMap);
    for(Window w:onDesktop.toArray(new Window[onDesktop.size()])) {
      DomainComponent dc=wmap.get(w);
      if(dc==null) continue; // catalog
      share=dc.getSharedComponents();
      share.getTree().enableToTabButton(false);
      Tab tab=desktop.addTab(share.getDomainComponent(),SharedComponents.getIstring(share.getDomain().getAlias(),share.getLanguage(),share.getDomain().getName()));
      tabMap.put(share.getDomainComponent(),tab);
      int small=share.getDomain().getSmallIcon();
      if(small!=0)
       tab.setIcon(MediaLoader.loadIcon(null,small));
      share.setLastUsed();
      tab.setClosable(true);
      Window win=windowMap.get(share.getDomainComponent());
      onDesktop.remove(win);
      win.setVisible(false);
    }
    winToTab.setEnabled(false);
    tabToWin.setEnabled(true);
    if(share!=null) {
      desktop.setSelectedTab(share.getDomainComponent());
      showWindowsOnDekstop(false);
      isDesktop=false;
    }
  }

 /**
  * setContent moves the component back from the tab into its window, and removeComponent then
  * drops the tab. Selecting the splash tab makes all floating windows, this one included, visible
  * again.
  */
 public void tabToWindow(SharedComponents share) 
  {
    Window w=windowMap.get(share.getDomainComponent());
    share.setLastUsed();
    w.setVisible(true);
    tabMap.remove(share.getDomainComponent());
    if(tabMap.size()==0) 
      tabToWin.setEnabled(false);
    w.setContent(share.getDomainComponent()); // move content
    desktop.removeComponent(share.getDomainComponent());
    onDesktop.add(w);
    showWindowsOnDekstop(true);
    desktop.setSelectedTab(getSplashScreen());
    if(tabMap.size()==0) 
      tabToWin.setEnabled(false);
    winToTab.setEnabled(true);    
  }

  /**
   * Moves every tabbed component back into its window over a copy of the keys, because tabMap
   * shrinks inside the loop; only the last component moved gets its last-used value refreshed.
   */
  public void allTabsToWindow() 
  { 
    if(tabMap.size()==0) return;
    SharedComponents share=null;
    for(DomainComponent dc:tabMap.keySet().toArray(new DomainComponent[tabMap.size()])) 
    {
      Window w=windowMap.get(dc);
      share=dc.getSharedComponents();
      share.getTree().enableToTabButton(true);
      w.setVisible(true);
      tabMap.remove(share.getDomainComponent());
      w.setContent(share.getDomainComponent()); // move content
      desktop.removeComponent(share.getDomainComponent());
      onDesktop.add(w);
    }
    share.setLastUsed();
    showWindowsOnDekstop(true);
    desktop.setSelectedTab(getSplashScreen());
    tabToWin.setEnabled(false);
    winToTab.setEnabled(true);
  }

  @SuppressWarnings("unchecked")
  public synchronized void selectDB(Domain domain, int rootNodeID) {
    try {
      boolean readRight=SecurityManager.hasReadRight(null,domain,getUser());
      if(!readRight) return;
      if(desktop.getSelectedTab()!=getSplashScreen()) {
        showWindowsOnDekstop(true);
        desktop.setSelectedTab(getSplashScreen());
      }
      AtomicInteger counter=windowDomainCounter.get(domain);
      if(counter==null) {
        counter=new AtomicInteger(0);
        windowDomainCounter.put(domain,counter);
      } else if(counter.get()==maxWin) { // maximum reached
        SharedComponents.showNotification(getUItext("maxWinOpen")); // Max. x Windows allowed
        return;
      }
      // The domain is reloaded by histId, so each window holds its own Domain instance. A
      // rootNodeID above 0 selects a CI as the tree root, and 0 opens the whole tree.
      SharedComponents shared=new SharedComponents(getUser(),Domain.load(domain.getHistId()),this);
      CI rootNode=null;
      if(rootNodeID>0) rootNode=shared.getDomain().getCI(rootNodeID);
      Class<?> clazz=null;
      // One DBClassLoader per domain is created on first use and reused, guarded by
      // clazzLoaderMap's monitor. The class named by the domain must have a constructor taking
      // SharedComponents and must implement TreeDBiface.
      synchronized(clazzLoaderMap) {
        DBClassLoader ccl=clazzLoaderMap.get(domain);
        if(ccl==null) {
          ccl=new DBClassLoader(domain);
          clazzLoaderMap.put(domain,ccl);
        }
        clazz=ccl.findClass(domain.getTeeDBifaceClass());
      }
      TreeDBiface alleTec=(TreeDBiface)clazz.getDeclaredConstructor(SharedComponents.class).newInstance(shared);
      DomainComponent domainComponent=new DomainComponent(alleTec,rootNode);
      calcNextWindPos();
      // The window counters are only raised after openWindow returns, so a failure while loading
      // or opening leaves them unchanged and the error is shown as a stack trace.
      openWindow(domainComponent,nextWinX,nextWinY,640,550);
      domainComponent.getSharedComponents().setLastUsed();
      totalWindowCounter++;
      if(totalWindowCounter==1) closeAll.setEnabled(true);
      winToTab.setEnabled(true);
      counter.getAndIncrement();
    } catch(Exception e) {
      SharedComponents.showStackTrace(e);
    } catch(NoClassDefFoundError noClass) {
        SharedComponents.showStackTrace(noClass);
    }

  }

  /**
   * Refuses while the tree has unsaved changes. Otherwise the tab is removed and its hidden window
   * is closed, and the window's close listener then runs closeWindow, which updates the maps and
   * counters.
   */
  public synchronized void closeTab(TabSheet tabsheet, Component tabContent) {
    DomainComponent dc=(DomainComponent)tabContent;
    if(dc.getSharedComponents().getTree().checkChanges()) { // any pending Changes
      SharedComponents.showWarning(dc.getSharedComponents().getUItext("pendingChanges")); // Please save Changes before closing the Database.
      return;
    }
    Tab tab=tabsheet.getTab(tabContent);
    tabsheet.removeTab(tab);
    Window w=windowMap.get(tabContent);
    tabMap.remove(tabContent);
    if(tabMap.size()==0) 
      tabToWin.setEnabled(false);
    // closeWindow, which runs on close, counts the window off.
    w.close();
  }

  public TextGroup getGroup() {
    return group;
  }

  /**
   * Looks the id up in the TextGroup chosen for this manager's locale in the constructor.
   */
  public String getUItext(String id) {
    return group.get(id);
  }

  /**
   * The looked-up text serves as the String.format pattern, so its placeholders must match args.
   */
  public String formatUItext(String id,Object... args) {
    String s=group.get(id);
    return String.format(s,args);
  }

  /**
   * Logs the logout event for the current user and redirects the browser to the servlet context
   * path, which loads the application anew.
   */
  private void logout() {
    String context=VaadinServlet.getCurrent().getServletContext().getContextPath();
    Event.logMessage(getUser(),Event.EventType.USER_LOGOUT);
    Page.getCurrent().setLocation(context);
  }

  public static void reloadPage() {
    String context=VaadinServlet.getCurrent().getServletContext().getContextPath();
    Page.getCurrent().setLocation(context);
  }


  public void addLogout(MenuItem login, User user) {
    MenuItem info=login.addItem(getUItext("loggedIn"),null,null); // icon
    info.addItem(user.getDisplayName(),null,null);
    // logout reads getUser for the event log, so it has to run before resetUser clears the user.
    login.addItem(getUItext("logout"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) {
        logout();
        resetUser();
      }
    });
  }

  /**
   * Re-evaluates the read right of every cataloged domain for the current user, for example after
   * a login. Both maps must have been filled by buildCatalog first.
   */
  public void updateDBvisibility() throws Exception {
    for(Domain d:domainMap.values()) {
      boolean readRight=SecurityManager.hasReadRight(null,d,getUser());
      panelMap.get(d).setEnabled(readRight);
      menuMap.get(d).setEnabled(readRight);
    }
  }

  public VaadinResponse getVaadinResponse() {
    return vaadinResponse;
  }    

  /**
   * init Window manager
   */
  public WindowManager(Theme theme,int maxWin, Locale locale) throws Exception 
  {
    this.theme=theme;
    if(theme==Theme.valotreedb)
      isValo=true;
    // The response of the request that builds this manager, kept for getVaadinResponse.
    vaadinResponse=VaadinService.getCurrentResponse();
    this.maxWin=maxWin;
    desktop=new TabSheet();
    if(isValoTheme()) {
      desktop.setStyleName(VALO_TABSHEET_STYLE);
    }
      
    this.locale=locale;
    group=SharedData.getInstance().getGUI(locale);
    windowMap=new HashMap<>();
    windowDomainCounter=new HashMap<>();
    onDesktop=new HashSet<>();
    lastUsedMap=new HashMap<>();
    tabMap=new HashMap<>();
    // Caption font sizes for the "small" and "smaller" panel styles that createDBpanel chooses by
    // name length.
    Page.Styles styles = Page.getCurrent().getStyles();
    styles.add(".v-app .v-panel-caption-small  { font-size:14px }");
    styles.add(".v-app .v-panel-caption-smaller  { font-size:11px }");
    internalMap=new HashMap<>();
    // Floating windows are shown only while the splash tab is selected. Selecting a database tab
    // updates the URI fragment and its last-used value, which selectByFragment uses to pick a
    // component.
    desktop.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
      @Override
      public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
        showWindowsOnDekstop(desktop.getSelectedTab()==getSplashScreen());
        if(desktop.getSelectedTab()!=getSplashScreen()) {
          SharedComponents sh=((DomainComponent)desktop.getSelectedTab()).getSharedComponents();
          sh.getTabSheet().setURIFragement();
          sh.setLastUsed(); // counter up
        }
      }
    });
    // Routes the tab close button through closeTab, so the pending-changes check also applies to
    // tabs.
    desktop.setCloseHandler(new TabSheet.CloseHandler() {
      @Override
      public void onTabClose(TabSheet tabsheet, Component tabContent) {
        closeTab(tabsheet, tabContent);
      }
    });
    desktop.setSizeFull();
    /*** Menu *************************************************/
    menubar=new MenuBar();
    if(isValoTheme())
      menubar.setStyleName("small");
    menubar.setWidth(100,Sizeable.Unit.PERCENTAGE);
    /**** DB menu *************/
    MenuItem db=menubar.addItem(getUItext("databases"),MediaLoader.loadSystemPNGicon("database"),null);
    openDBmenu=db.addItem(getUItext("dbOpen"),null);
    // Closes tabs first and then windows, each over a copied array because closing changes the
    // maps. Tabs and windows with unsaved changes refuse and stay open.
    closeAll=db.addItem(getUItext("dbClose"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) {
        for(DomainComponent dc:tabMap.keySet().toArray(new DomainComponent[tabMap.size()])) 
          closeTab(desktop,dc);
        for(Window w:windowMap.values().toArray(new Window[windowMap.size()])) 
          w.close();
      }
    });
    closeAll.setEnabled(false);
    // The catalog is not yet open at this point, so this always shows the "open" text; it is
    // switched once the catalog is opened at the end of the constructor.
    openCatalog=db.addItem(isCatalogOpen() ? getUItext("catalogClose"):getUItext("catalogOpen"),null);
    
    /*** catalog **************/
    MenuBar.Command c=new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) {
        if(isCatalogOpen()) {
          closeCatalog();
          openCatalog.setText(getUItext("catalogOpen"));
        }
        else {
          openCatalog(db);
          openCatalog.setText(getUItext("catalogClose"));
        }
      }
    };
    openCatalog.setCommand(c);

    /*** Windows menu *************************************************/
    MenuItem windows=menubar.addItem(getUItext("window"),MediaLoader.loadSystemPNGicon("window"),null);

    winToTab=windows.addItem(getUItext("allWinToTab"),MediaLoader.loadSystemPNGicon("tab"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) {
        try {
          allWindowsToTab();
        } catch(Exception e) { 
         SharedComponents.showStackTrace(e);
        }
      }
    });
    winToTab.setEnabled(false);
    tabToWin=windows.addItem(getUItext("allTabToWin"),MediaLoader.loadSystemPNGicon("window"),new MenuBar.Command() {
        @Override
        public void menuSelected(MenuItem selectedItem) { 
          try {
            allTabsToWindow();
          } catch(Exception e) { 
           SharedComponents.showStackTrace(e);
          }
        }
      });
    tabToWin.setEnabled(false);

    /*** Setting menu *************************************************/
    MenuItem settings=menubar.addItem(getUItext("settings"),MediaLoader.loadSystemPNGicon("settings"),null);
    MenuItem langItem=settings.addItem(getUItext("language"),MediaLoader.loadSystemPNGicon("language"),null);
    // supportedLang is a comma-separated list of "label|LANGUAGE name" entries. The entry for the
    // current language gets no menu item.
    for(final String l:getUItext("supportedLang").split(",")) { 
      final String[] s=l.split("\\|");
      if(!s[1].equals(group.getLanguage().name())) // skip actual one
      langItem.addItem(s[0],new MenuBar.Command() {
        @Override
        public void menuSelected(MenuItem selectedItem) { 
          String browserLocale=TreeDBservlet.getWebBrowserLocale().toString();
          Locale nlocale=null;
          // When the browser's locale starts with the chosen language code, the nearest
          // application locale to the browser's full locale is used; otherwise the preferred
          // locale for that language is used.
          if(browserLocale.startsWith(s[1]))
            nlocale=Locale.getNearestLocale(browserLocale); // get App-locale
          else
            nlocale=new Locale(Locale.getPreferedLocale(LANGUAGE.valueOf(s[1])));
          // The new locale only takes effect because logout reloads the page and a new UI is built
          // with it; this also logs a logout event.
          setLocale(nlocale); // set new Locale
          logout(); // reload page
        }
      });
    }

    /*** Admin menu *************************************************/
    adminMenu=menubar.addItem(getUItext("administration"),MediaLoader.loadSystemPNGicon("config"),null);
    /* access */
    MenuItem accessMenu=adminMenu.addItem(getUItext("accessManagement"),MediaLoader.loadSystemPNGicon("key"),null);
    accessMenu.addItem(getUItext("user"),MediaLoader.loadSystemPNGicon("user"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) { // open user management
        try {
          UserComponent uc=new UserComponent(WindowManager.this);
          uc.openWindow();
        } catch(Exception e) {
          SharedComponents.showStackTrace(e);
        }
    
      }
    });
    accessMenu.addItem(getUItext("groups"),MediaLoader.loadSystemPNGicon("group"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) { // open group management
        try {
          GroupComponent gc=new GroupComponent(WindowManager.this);
          gc.openWindow();
        } catch(Exception e) {
          SharedComponents.showStackTrace(e);
        }
      }
    });
    accessMenu.addItem(getUItext("accessRights"),MediaLoader.loadSystemPNGicon("padlock"),new MenuBar.Command() {
        @Override
        public void menuSelected(MenuItem selectedItem) { // open access rights
          try {
            PermissionsComponent rc=new PermissionsComponent(WindowManager.this);
            rc.openWindow();
          } catch(Exception e) {
            SharedComponents.showStackTrace(e);
          }
        }
      });
    accessMenu.addItem(getUItext("categories"),MediaLoader.loadSystemPNGicon("category"),new MenuBar.Command() {
        @Override
        public void menuSelected(MenuItem selectedItem) { // open category management
          try {
            CategoryComponent cc=new CategoryComponent(WindowManager.this);
            cc.openWindow();
          } catch(Exception e) {
            SharedComponents.showStackTrace(e);
          }
        }
      });

    /* system admin */
    MenuItem systemMenu=adminMenu.addItem(getUItext("systemManagement"),MediaLoader.loadSystemPNGicon("system"),null);

    systemMenu.addItem(getUItext("domainManagement"),MediaLoader.loadSystemPNGicon("tree"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) { // open domain management
        try {
          DomainManagementComponent dmc=new DomainManagementComponent(WindowManager.this);
          dmc.openWindow();
        } catch(Exception e) {
          SharedComponents.showStackTrace(e);
        }
      }
    });
    systemMenu.addItem(getUItext("jsLibManagement"),MediaLoader.loadSystemPNGicon("javascript"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) { // open JS library management
        try {
          JSlibraryComponent jsc=new JSlibraryComponent(WindowManager.this);
          jsc.openWindow();
        } catch(Exception e) {
          SharedComponents.showStackTrace(e);
        }
      }
    });
    systemMenu.addItem(getUItext("settings"),MediaLoader.loadSystemPNGicon("settings2"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) { // open settings
        try {
          SettingsComponent sc=new SettingsComponent(WindowManager.this);
          sc.openWindow();
        } catch(Exception e) {
          SharedComponents.showStackTrace(e);
        }

      }
    });

    // Non-admins start with the admin menu hidden; the login close listener shows it again when an
    // admin logs in.
    if(!User.isAdmin(null,getUser())) adminMenu.setVisible(false);
    /*** User/login  *************************************************/
    login=menubar.addItem(getUItext("login"),null,null);
    login.setIcon(MediaLoader.loadSystemPNGicon("login"));
    if(getUser()!=null) {
      addLogout(login,getUser());
    }
    else {
      // When the Login window closes with a user now set in the session, the logon entry is
      // swapped for the logout submenu. The admin menu and the catalog read rights are then
      // updated for that user.
      loginInfo=login.addItem(getUItext("logon"),new MenuBar.Command() {
       @Override
        public void menuSelected(MenuItem selectedItem) {
          Login log=new Login(true,false,group,null); 
          log.getWindow().addCloseListener(new Window.CloseListener() {
            @Override
            public void windowClose(Window.CloseEvent e) {
              User user=getUser();
              if(user!=null) {
                addLogout(login,user);
                login.removeChild(loginInfo);
                try {
                  if(User.isAdmin(null,getUser())) adminMenu.setVisible(true);
                  updateDBvisibility();
                } catch(Exception x) {
                  SharedComponents.showStackTrace(x);
                }
              }
            }
          });
        }
      });
    }
 
    /*** Help/Info  *************************************************/
    MenuItem info=menubar.addItem(getUItext("info"),MediaLoader.loadSystemPNGicon("info"),null);
    // Built once and reused by every "about" dialog.
    final CustomComponent ac=new AboutComponent(this,group);
    ac.setSizeFull();
    info.addItem(getUItext("about"),new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) { // about
        SharedComponents.showModalWindow(50,50,360,220,WindowManager.this.getUItext("about"),ac);
      }
    });

    // The splash label is the first tab; all other code compares the selected tab with this same
    // instance to tell desktop mode from tab mode.
    desktop.addTab(getSplashScreen(),getUItext("desktop"),MediaLoader.loadSystemPNGicon("desktop"));
    // buildCatalog is called from the transaction's doWork with its DAO; rebuild is false because
    // the menu and catalog layout are still empty.
    new DAOtransaction() {
      @Override
      public void doWork(DAOiface dao) throws Exception {
        buildCatalog(dao,false);
      }
    };

    openCatalog(db);
    openCatalog.setText(getUItext("catalogClose"));
  }

  /**
   * Builds one catalog panel and one menu item for a domain and registers them in panelMap and
   * menuMap. Both start enabled only when the current user has a read right.
   */
  private Panel createDBpanel(final Domain d,DAOiface dao, MenuItem parent) throws Exception
  {
    LANGUAGE lang=getLocale().getLanguage();
    String dbName=SharedComponents.getIstring(dao,d.getAlias(),lang,d.getName()); 
    Panel panel=new Panel(dbName);
    panelMap.put(d,panel);
    boolean readRight=SecurityManager.hasReadRight(dao,d,getUser());
    panel.setEnabled(readRight);
    panel.setWidth("105px");
    int size=dbName.length();
    // Up to 7 characters keep the default caption font, 8 to 11 use "small" and 12 or more use
    // "smaller"; for example, "Inventory" (9 characters) gets "small".
    if(size>7) { // smaller caption font for longer names
      if(size<12)
        panel.setStyleName("small"); 
      else
        panel.setStyleName("smaller");
    }
    String description=SharedComponents.getIstring(dao,d.getDescription(),lang); 
    if(description!=null)
      panel.setDescription(description);
    panel.addClickListener(new MouseEvents.ClickListener() {
      @Override
      public void click(MouseEvents.ClickEvent event) {
        try {
          // The read right is checked again at click time, because the user may have logged in or
          // changed since the panel was built.
          if(SecurityManager.hasReadRight(null,d,getUser()))
            selectDB(d,0);
        } catch(Exception e) {
          SharedComponents.showStackTrace(e);
        }

      }
    });
    Image image=new Image(null, MediaLoader.loadIcon(dao,d.getBigIcon()));
    panel.setContent(image);
    MenuItem menu=parent.addItem(dbName,new MenuBar.Command() {
      @Override
      public void menuSelected(MenuItem selectedItem) {
        selectDB(d,0);
      }
    });
    // A small icon id of 0 means none, so the menu item keeps no icon.
    int small=d.getSmallIcon();
    if(small!=0) menu.setIcon(MediaLoader.loadIcon(dao,small));
    menu.setEnabled(readRight);
    menuMap.put(d,menu);
    return panel;
  }

  /**
   * catId is a category histId; both maps are filled by buildCatalog, and the "unknown" group of
   * uncategorised domains has no entries in them.
   */
  public void updateCategoryIcon(int catId, Resource res) {
    catTabMap.get(catId).setIcon(res);
    catMenuMap.get(catId).setIcon(res);
  }

  public void updateCategoryCaption(int catId, String caption) {
    catTabMap.get(catId).setCaption(caption);
    catMenuMap.get(catId).setText(caption);
  }

  /**
   * Replaces all catalog maps. With rebuild set, it also clears the open-database menu and the
   * catalog layout before filling them again from the loaded domains, categories and memberships.
   */
  public void buildCatalog(DAOiface dao, boolean rebuild) throws Exception {
    domainMap=new HashMap<>();
    catTabMap=new HashMap<>();
    catMenuMap=new HashMap<>();
    HashMap<Integer,Domain> noCatMap=new HashMap<>();
    panelMap=new HashMap<>();
    menuMap=new HashMap<>();
    if(rebuild) {
      openDBmenu.removeChildren();
      vLayout.removeAllComponents();
    }
    int dbIndex=0;
    List<Base> dList=Base.loadEntities(dao,Domain.class,null,false);
    List<Base> tmp=Base.loadEntities(dao,DBcategory.class,null,false);
    DBcategory[] catList=tmp.toArray(new DBcategory[tmp.size()]); 
    tmp=Base.loadEntities(dao,DBcategoryMembership.class,null,false);
    DBcategoryMembership[] memberList=tmp.toArray(new DBcategoryMembership[tmp.size()]);
    HashMap<Integer,MenuItem> menuItemMap=null;

    // With categories, the catalog becomes an accordion with one tab per category. Domains that
    // belong to no category are collected in noCatMap for a trailing "unknown" tab.
    if(catList.length!=0) {
      MenuItem parent=null;
      accordion=new Accordion();
      vLayout.addComponent(accordion);

      menuItemMap=new HashMap<>();
      for(Base b:dList) {
        Domain d=(Domain)b;
        domainMap.put(d.getHistId(),d); // all Databases
        noCatMap.put(d.getHistId(),d);  // uncategorised
      }

      HashMap<Integer,Domain[]> catMembers=new HashMap<>();

      // map category member for each DB
      Arrays.sort(catList);
      for (DBcategory dbCat:catList) { // get each category
        HashMap<Integer,Domain> memberMap=new HashMap<>();
        for(DBcategoryMembership m:memberList) { // get all category members
          if(m.getDBcategory()==dbCat.getHistId()) {
            // Members are keyed by their membership index and then placed in ascending index
            // order. Two memberships of one category with the same index keep only the later one.
            memberMap.put(m.getIndex(),domainMap.get(m.getDomain()));
            noCatMap.remove(m.getDomain()); // DB is categorised
          }
        }
        Domain[] members=new Domain[memberMap.size()];
        Integer[] indexList=memberMap.keySet().toArray(new Integer[memberMap.size()]);
        Arrays.sort(indexList); // sort by index
        int idx=0;
        for(int index:indexList) // sorted category members
          members[idx++]=memberMap.get(index);
        catMembers.put(dbCat.getHistId(),members);
      }

      for (DBcategory cat:catList) { // add each category to accordion

        String catName=cat.getName();
        int alias=cat.getAlias();
        if(alias!=0)
          catName=SharedComponents.getIstring(dao,alias,locale.getLanguage(),catName);
        Resource res=null;
        if(cat.getIcon()!=0)
          res=MediaLoader.loadIcon(dao,cat.getIcon());
        VerticalLayout vl=new VerticalLayout();
        catTabMap.put(cat.getHistId(),accordion.addTab(vl,catName,res));
        Domain[] dlist=catMembers.get(cat.getHistId());
        // The category's menu parent is created together with its first domain, so a category
        // without members gets an accordion tab showing "noDB" but no menu entry.
        if(dlist.length!=0) {
          for(Domain d:dlist) {
            dbIndex++;
            parent=menuItemMap.get(cat.getHistId());
            if(parent==null) {
              parent=openDBmenu.addItem(catName,null);
              if(res!=null)
                parent.setIcon(res);
              menuItemMap.put(cat.getHistId(),parent);
            }
            catMenuMap.put(cat.getHistId(),parent);
            vl.addComponent(createDBpanel(d,dao,parent));
          }
        } else
          vl.addComponent(add2Panel(SharedComponents.createLabel(getUItext("noDB"))));
      }

      // Uncategorised domains get panels and menu items under a shared "unknown" heading with a
      // question-mark icon, but no entries in catTabMap or catMenuMap.
      if(!noCatMap.isEmpty()) { // uncategorised
        String catName=getUItext("unknown");
        Resource res=MediaLoader.loadSystemPNGicon("questionmark");
        VerticalLayout vl=new VerticalLayout();
        accordion.addTab(vl,catName,res);
        parent=openDBmenu.addItem(catName,null);
        for(Domain d:noCatMap.values())
          vl.addComponent(createDBpanel(d,dao,parent));
      }

    } else {
      for(Base b:dList) {
        dbIndex++;
        Domain d=(Domain)b;
        domainMap.put(d.getHistId(),d);
        vLayout.addComponent(createDBpanel(d,dao,openDBmenu));
      }
    }

    // dbIndex counts only the domains placed under a category or in the flat list. When there are
    // no categories and no domains at all, a placeholder panel is shown and the open menu is
    // disabled.
    if(catList.length==0 && dbIndex==0) { // no Databases at all
      Panel p=new Panel();
      Label l=new Label(SharedComponents.addMargin(getUItext("noDB")));
      l.setContentMode(ContentMode.HTML);
      p.setContent(l);
      openDBmenu.setEnabled(false);
      vLayout.addComponent(p);
    }
  }

  /**
   * Domains without a panel are ignored, and the caption is set only when it actually changes.
   */
  public void updateDBpanelCaption(Domain domain, String caption) { // refresh panel captions
    Panel p=panelMap.get(domain);
    if(p!=null && !p.getCaption().equals(caption))
      p.setCaption(caption);
  }

  /**
   * Replaces the panel's image with the domain's current big icon; domains without a panel are
   * skipped.
   */
  public void updateDBpanelBigIcon(DAOiface dao, Domain domain) throws Exception { // refresh bigIcon
    Panel p=panelMap.get(domain);
    if(p!=null) {
      Image image=new Image(null, MediaLoader.loadIcon(dao,domain.getBigIcon()));
      p.setContent(image);
    }
  }

  /**
   * Without any tabs only the menu icon is reloaded. Otherwise every tab whose domain equals the
   * given one gets the reloaded small icon, and the menu reuses that resource or loads it when no
   * tab matched.
   */
  public void updateTabsheetIcon(DAOiface dao, Domain domain) throws Exception {
    if(tabMap.size()==0) {
      menuMap.get(domain).setIcon(MediaLoader.loadIcon(dao,domain.getSmallIcon()));
      return;
    }
    Resource res=null;
    SharedComponents share=null;
    for(DomainComponent dc:tabMap.keySet().toArray(new DomainComponent[tabMap.size()])) {
      share=dc.getSharedComponents();
      if(share.getDomain().equals(domain)) {
        Tab tab=tabMap.get(dc);
        if(tab!=null) {
          res=MediaLoader.loadIcon(dao,domain.getSmallIcon());
          tab.setIcon(res);
        }
      }
    }
    if(res==null)
      res=MediaLoader.loadIcon(dao,domain.getSmallIcon());
    menuMap.get(domain).setIcon(res);
  }

  // Navigation ********************************************************************
  public void selectByFragment(String frg) {
    // An unknown domain histId restores the previous fragment. An internal id of -1 opens a new
    // window for the domain at the fragment's CI, and a live component of the same domain just
    // selects the CI in its tree.
    if(frg==null) return;
    URIfragment uf=SharedComponents.getUIfragment(frg);
    if(uf!=null) {
      SharedComponents sh=null;
      boolean isTab=false;
      Domain d=domainMap.get(uf.getDomain());
      if(d==null) { resetURIfragment(); return; } // invalid domain
      if(uf.getInternalId()==-1) { // no windowId
        selectDB(d,uf.getCI());
      } else {
        DomainComponent domainComponent=internalMap.get(uf.getInternalId());
         
        // The addressed component is closed or now shows a different domain. The most recently
        // used component of the fragment's domain is used instead; on equal last-used values, the
        // later one iterated wins.
        if(domainComponent==null || domainComponent.getSharedComponents().getDomain().getHistId()!=uf.getDomain()) { // database has been changed
          // select last used
          for(DomainComponent dc:windowMap.keySet()) { // window
            // Only windowMap is searched, which also finds tabbed components because they stay in
            // it; tabMap then tells whether the winner is shown as a tab.
            if(dc.getSharedComponents().getDomain().getHistId()==uf.getDomain()) {
              if(sh==null || (sh.getLastUsed()<=dc.getSharedComponents().getLastUsed())) {
                sh=dc.getSharedComponents();
                if(tabMap.get(dc)!=null)
                  isTab=true; // tab
                else
                  isTab=false; // window
              }
            }
          }

          if(sh!=null) {
            sh.getTree().select(uf.getCI()); // refresh
            if(!isTab) {
              // In tab mode the floating windows are hidden, so the desktop is switched back
              // before the window is focused.
              if(!isDesktop) { // not yet visible
                showWindowsOnDekstop(true);
                desktop.setSelectedTab(getSplashScreen());
              }
             windowMap.get(sh.getDomainComponent()).focus(); // active window
            } else
              desktop.setSelectedTab(sh.getDomainComponent());
          } else // no window select but a node
            selectDB(d,uf.getCI());  
          return;
        } 
        // The addressed component still shows the fragment's domain, so only the tree selection
        // moves.
        sh=domainComponent.getSharedComponents();
        sh.getTree().select(uf.getCI());
      }
    }
  }

  public TabSheet getTabSheet() {
    return desktop;
  }

  /**
   * Called by the window close listener after a close has been allowed. It removes the component
   * from every map and lowers the per-domain and total counters. The per-domain counter was
   * created by selectDB, and the URI fragment is cleared.
   */
  public synchronized Window closeWindow(final DomainComponent domainComponent) {
    Window win=windowMap.remove(domainComponent);
    onDesktop.remove(win);
    lastUsedMap.remove(domainComponent);
    windowMap.remove(domainComponent);
    internalMap.remove(domainComponent.getInternalId());
    AtomicInteger counter=windowDomainCounter.get(domainComponent.getSharedComponents().getDomain());
    counter.decrementAndGet();
    totalWindowCounter--;
    if(totalWindowCounter==0) closeAll.setEnabled(false);
    int count=onDesktop.size();
    // As in windowToTab, the catalog does not count as a database window when deciding whether
    // anything is left to move into tabs.
    if(onDesktop.contains(dbCatalog)) count--;
    if(count==0) winToTab.setEnabled(false);
    SharedComponents.setURIFragement("");  // remove URI
    return win;
  }

  /**
   * Counts windows and tabs together through internalMap, matching by histId.
   */
  public int countOpenDomains(Domain domain) {
    int count=0;
    for(DomainComponent dc:internalMap.values()) {
      if(dc.getDomain().getHistId()==domain.getHistId()) count++;
    }
    return count;
  }

  /**
   * Returns true for zero or one open component, so the caller's own window may be that one; with
   * two or more it shows a warning and returns false.
   */
  public boolean isOnlyOneOpenDomainOpen(Domain domain) {
    if(countOpenDomains(domain)>1) {
      SharedComponents.showWarning(getUItext("domainOpen")); // Window(s) are open, please close before changing the alias, name or description.
      return false;
    }
    return true;
  }

  public Window openWindow(final DomainComponent domainComponent, int x, int y, int width, int height) throws Exception {
    // domain title of the window
    Window window=new Window(domainComponent.getDomainAlias()) {
      @Override
      public void close() {
        if(domainComponent.getSharedComponents().getTree().checkChanges()) {// any pending Changes
          SharedComponents.showWarning(domainComponent.getSharedComponents().getUItext("pendingChanges")); // Please save Changes before closing the Database.
          return; 
        }
        super.close();
      }
    };
    // Keyboard close shortcuts are removed, so a window closes only through its close button or a
    // close call.
    window.removeAllCloseShortcuts();
    window.setPositionX(x);
    window.setPositionY(y);
    window.setWidth(width+"px");
    window.setHeight(height+"px");
    window.removeCloseShortcut();
    window.setResizable(true);
    window.setEnabled(true);
    window.setDraggable(true);
    window.setClosable(true);
    window.setContent(domainComponent); // component
    UI.getCurrent().addWindow(window);
    // Registration in windowMap, onDesktop and internalMap must match what closeWindow removes
    // again.
    windowMap.put(domainComponent,window);
    onDesktop.add(window);
    internalMap.put(domainComponent.getInternalId(),domainComponent);

    window.addCloseListener(new Window.CloseListener() {
      @Override
      public void windowClose(Window.CloseEvent e) {
        closeWindow(domainComponent);
      }
    });

    // Focusing or clicking a window updates the URI fragment and its last-used value, which
    // selectByFragment uses when it falls back to the most recently used component.
    window.addFocusListener(new FieldEvents.FocusListener() {
      @Override
      public void focus(FieldEvents.FocusEvent e) {
        domainComponent.getSharedComponents().getTabSheet().setURIFragement();
        domainComponent.getSharedComponents().setLastUsed(); // counter up
      }
    });

    window.addClickListener(new MouseEvents.ClickListener() {
      @Override
      public void click(MouseEvents.ClickEvent event) {
        domainComponent.getSharedComponents().getTabSheet().setURIFragement();
        domainComponent.getSharedComponents().setLastUsed(); // counter up
      }
    });

    return window;
  }

  public MenuBar getMenuBar() {
    return menubar;
  } 

  public int getMaxWindow() {
    return maxWin;
  }

  /**
   * Created once and kept, because the selected tab is compared with this instance by identity.
   * The HTML centers the image with fixed positioning and negative margins.
   */
  public Label getSplashScreen() {
    if(splashScreen==null) {
      splashScreen=new Label();
      splashScreen.setSizeFull();
      splashScreen.setContentMode(ContentMode.HTML);
      splashScreen.setValue(new StringBuilder("<img src=\"").append(TreeDBservlet.getContextURL()).append("media/0/0/0/0/AlleTec.png")
      .append("\" style=\"opacity:0.8;filter:alpha(opacity=80);position:fixed;top:50%;left:50%;margin-top:-180px;margin-left:-150px;\">").toString());
    }
    return splashScreen;
  }

  /**
   * The first matching browser check decides the name; otherwise the first part of the browser
   * application string is used. Major version 10 and minor version 1 append " 10.1".
   */
  public static String getBrowserName() {
    WebBrowser browser=UI.getCurrent().getPage().getWebBrowser();
    String browserName="unknown";
   if(browser.isOpera()) {
      browserName="Opera";
    } else if(browser.isSafari()) {
      browserName="Apple Safari";
    } else if(browser.isChrome()) {
      browserName="Google Chrome";
    } else if(browser.isIE()) {
      browserName="Internet Explorer";
    } else if(browser.isFirefox()) {
      browserName="Mozilla Firefox";
    } else if(browser.isAndroid()) {
      browserName="Android";
    } else if(browser.isIOS()) {
      browserName="IOS";
    } else {
      // Elements:
      // String browserApplication = Version/5.0.3;Safari/533.19.4
      String[] info = browser.getBrowserApplication().split("//");
      browserName = info[0];
    }
    browserName+=" "+browser.getBrowserMajorVersion()+"."+browser.getBrowserMinorVersion();
    return browserName;
  }

  public static String getIPaddress() {
    WebBrowser browser=UI.getCurrent().getPage().getWebBrowser();
    return browser.getAddress();
  }

  /**
   * True only for Chrome and Firefox.
   */
  public static boolean isWebCamSupport() {
    WebBrowser browser=UI.getCurrent().getPage().getWebBrowser();
    if(!browser.isChrome() && !browser.isFirefox()) {
      return false;
    }
    return true;
  }

  /**
   * Under Valo the component is returned as it is; otherwise it is sized full and wrapped in a
   * Panel.
   */
  public AbstractComponent add2Panel(AbstractComponent ac) {
    if(isValoTheme())
      return ac;
    Panel p=new Panel();
    ac.setSizeFull();
    p.setContent(ac);
    return p;
  }

  public void putValue(String key, String value) {
    synchronized(valueMap) {
      valueMap.put(key,value);
    }
  }
  
  public String getValue(String key) {
    synchronized(valueMap) {
      return valueMap.get(key);
    }
  }

  /**
   * Returns true only when the key held a non-null value.
   */
  public boolean removeKey(String key) {
    synchronized(valueMap) {
      return (valueMap.remove(key)!=null);
    }
  }

}
