/*
 * Builds and drives a modal Vaadin window that takes an uploaded domain archive, shows what it
 * contains and installs it as a new domain. show() lays out the window, and the upload button
 * hands the archive back through setUploadFileData. That method reads the archive's info.xml, icon
 * and bundled classes, instantiates the installer class named in the info, and fills the
 * description and prerequisites tabs. The install button checks the chosen name, runs the
 * installer on a separate thread, applies the selected groups' permissions and the chosen
 * category, then refreshes the domain table and the catalog. The installer reports back through
 * writeln, write and updateProgress, which push log lines and progress into the installation tab
 * via UI.access.
 */
package at.alletec.vaadin;

import at.alletec.backup.DomainInstallationIface;
import at.alletec.backup.InstallationPrerequisite;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.DAOiface;
import at.alletec.db.DAOtransaction;
import at.alletec.db.SearchCriteria;
import at.alletec.domain.DBcategory;
import at.alletec.domain.DBcategoryMembership;
import at.alletec.domain.Domain;
import at.alletec.domain.DomainInfo;
import at.alletec.domain.InstallationProgress;
import at.alletec.i18n.Locale;
import at.alletec.user.Group;
import at.alletec.user.Permission;
import at.alletec.user.Permissions;
import at.alletec.user.User;
import at.alletec.util.SevenZip;
import at.alletec.util.SharedComponents;
import at.alletec.util.SimpleClassLoader;

import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts both as the upload target (UploadDataExchange) and as the progress sink handed to the
 * installer (InstallationProgress); its UI fields are created in show(), so show() must run before
 * an upload or an install can take place.
 */
public class InstallDomainComponent implements UploadDataExchange, InstallationProgress {
  /** the installation window */
  private Window installWin;
  
  /** the main window */
  private WindowManager windowManager;
  
  /** the vertical layout */
  private VerticalLayout vLayout;
  
  /** the upload button */
  private Button upload;
  
  /** the install button */
  private Button install;
  
  /** the category table */
  private Table categoryTable;
  
  /** the language */
  private Locale.LANGUAGE lang;
  
  /** the TextField to enter the name of the domain */
  private TextField dbName;
  
  /** the description label */
  private Label descriptionLabel;
  
  /** the tab sheet */
  private TabSheet tabsheet;
  
  /** the description tab */
  private TabSheet.Tab descriptionTab;
  
  /** the group table */
  private Table groupTable;
  
  /** the domain informations */
  private DomainInfo domainInfo;
  
  /** the archive file */
  private File archiveFile;
  
  /** the message label */
  private Label messageLabel;
  
  /** the message text */
  private String messageText = "";
  
  /** the installation progress */
  private ProgressBar installationProgress;
  
  /** the counter label */
  private Label counter;
  
  /** the simple date format to create log messages */
  private SimpleDateFormat simpleDate;
  
  /** the CheckBox to install demo data */
  private CheckBox installDemoData;
  
  /** the domain management component */
  private DomainManagementComponent domainManagement;
  
  /** runs the installation? */
  private boolean isInstallationRunning;
  
  /** the domain installation */
  private DomainInstallationIface domainInstallation;
  
  /** the table for prerequisites */
  private Table prereqTable;
  
  /** the installation tab */
  private TabSheet.Tab tabInstallation;
  
  /** the prerequisites tab */
  private TabSheet.Tab tabPrereq;
  
  /**
   * Switches the name field and the whole tab sheet together; show() starts both disabled and the
   * upload callback turns them on once an archive has been read.
   */
  private void enableComponents(boolean enabled) {
    dbName.setEnabled(enabled);
    tabsheet.setEnabled(enabled);
  }

  /**
   * creates a new installation manager
   * 
   * @param win the parent window
   * @param domainManagement the {@link DomainManagementComponent}
   */
  public InstallDomainComponent(WindowManager win, DomainManagementComponent domainManagement) {
    windowManager = win;
    this.domainManagement = domainManagement;
    // The language is fixed at construction and used for every localized category text and for the
    // archive description.
    lang = WindowManager.getLocale().getLanguage();
    // Gives each log line a timestamp down to the millisecond.
    simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  }

  /**
   * Adds one row whose item id is the category object itself, so categoryTable.getValue() later
   * yields the selected DBcategory or null. The four values must follow the column order declared
   * in show(): icon, name, display name, description. Alias and description are resolved for the
   * window's language through dao, which show() passes as null.
   */
  public void createCategoryTableRow(DAOiface dao, DBcategory cat) throws Exception {
    Image image = new Image(null, MediaLoader.loadIcon(dao, cat.getIcon()));
    String alias = SharedComponents.getIstring(dao, cat.getAlias(), lang);
    String description = SharedComponents.getIstring(dao, cat.getDescription(), lang);
    categoryTable.addItem(new Object[] { image, cat.getName(), alias, description }, cat);
  }
  /**
   * shows the domain upload / install window
   * @throws Exception Exception
   */
  @SuppressWarnings("serial")
  public void show() throws Exception {
    // Overrides close so the window stays open while the install thread runs; otherwise it deletes
    // the uploaded archive before closing, so the temporary file does not outlive the window.
    this.installWin = new Window(this.windowManager.getUItext("domainInstallation")) {
      @Override
      public void close() {
        // don't close the window during installation
        if (isInstallationRunning) {
          return;
        }
        
        if (archiveFile != null) {
          archiveFile.delete();
          archiveFile = null;
        }
        super.close();
      }
    };
    
    // Configure the windows layout; add the components
    this.installWin.setWidth("570px");
    this.installWin.setHeight("340px");
    this.installWin.setResizable(true);
    this.installWin.setDraggable(true);
    // Modal, so the rest of the UI can't be used until this window is closed.
    this.installWin.setModal(true);
    
    // create the upload button
    this.upload = new Button(this.windowManager.getUItext("uploadText"));
    this.upload.addClickListener(new Button.ClickListener() {
      public void buttonClick(Button.ClickEvent event) {
        try {
          // Passes this object as the UploadDataExchange that receives the uploaded archive, with
          // the install window as the parent.
          ImageComponent ic = ImageComponent.createDomainComponent(InstallDomainComponent.this, InstallDomainComponent.this.installWin, InstallDomainComponent.this.windowManager);
          ic.showUpload();
        } catch (Exception e) {
          SharedComponents.showStackTrace(e);
        }
      }
    });
    this.windowManager.addButtonStyle(this.upload);
    
    // create the install button
    this.install = new Button(this.windowManager.getUItext("install"));
    // Stays disabled until an uploaded archive has been read and no prerequisite blocks
    // installation.
    this.install.setEnabled(false);
    this.install.addClickListener(new Button.ClickListener() {
      public void buttonClick(Button.ClickEvent event) {
        try {
          // Clears an error left from an earlier click so only the result of the current check is
          // shown.
          if (dbName.getComponentError() != null) {
            dbName.setComponentError(null);
          }
          
          String name = dbName.getValue().trim();
          if (name.isEmpty()) {
            dbName.setComponentError(new UserError(windowManager.getUItext("emptyDBname")));
            return;
          }
            
          // check for existing domain names
          List<Base> dList = Base.loadEntities(null, Domain.class, null, false);
          for (Base b : dList) {
            Domain d = (Domain) b;
            if (d.getName().equals(name)) {
              dbName.setComponentError(new UserError(windowManager.getUItext("duplicateDBname")));
              return;
            }
          }
          
          // start the installation tab page
          tabInstallation.setEnabled(true);
          // Index 4 is the installation tab, the fifth one added in show() after description,
          // prerequisites, groups and categories; adding or reordering tabs changes this index.
          tabsheet.setSelectedTab(4);
          // enable installation thread; the session's user is read here, under the session lock
          final User user = WindowManager.getUser();
          Thread thread = new Thread() {
            @Override
            public void run() {
              try {
                // Set before install() so the window's close() refuses to close while the
                // installer works.
                isInstallationRunning = true;
                // Runs the archive's installer under the trimmed name; this object is passed as
                // the InstallationProgress that receives its log lines and progress.
                final Domain domain = domainInstallation.install(dbName.getValue().trim(), installDemoData.getValue(), InstallDomainComponent.this);
                writeln(InstallationProgress.Type.MSG, "Load domain data.");
                /* Load the domain */
                Domain.initializeDomain(domain.getName());
                TreeDBservlet.initExternalIfaces(domain);

                // The category table is single-select and keyed by DBcategory, so this is the
                // chosen category or null when none is selected.
                final DBcategory cat = (DBcategory) categoryTable.getValue();
                
                // The permissions and the category membership are written with the one dao handed
                // to doWork.
                new DAOtransaction() {
                  @SuppressWarnings("synthetic-access")
                  @Override
                  public void doWork(final DAOiface dao) throws Exception {
                    @SuppressWarnings("unchecked")
                    Set<Group> set = (Set<Group>) groupTable.getValue();
                    // Only the admin and guest groups are checked. Each one still selected in the
                    // groups tab gets its matching permission set on the new domain, created on
                    // behalf of the user captured above.
                    if (set.contains(Group.getAdmin())) {
                      Permissions.create(dao, user, domain, Group.getAdmin(),
                            Permission.getAdminPermissions());
                      writeln(InstallationProgress.Type.MSG, "Apply right group ADMIN to the domain.");
                    }
                    if (set.contains(Group.getGuest())) {
                      Permissions.create(dao, user, domain, Group.getGuest(),
                            Permission.getGuestPermissions());
                      writeln(InstallationProgress.Type.MSG, "Apply right group GUEST to the domain");
                    }
                    if (cat != null) {
                      List<Base> list = Base.loadEntities(dao, DBcategoryMembership.class, new SearchCriteria(
                                DBcategoryMembership.Fields.dbCategory, cat.getHistId()), null);
                      // Passes one more than the number of memberships the category already has;
                      // for example, 3 existing memberships give 4.
                      DBcategoryMembership.create(dao, domain, user, cat, list.size() + 1);
                      writeln(InstallationProgress.Type.MSG, "Add domain to category " + cat.getName());
                    }
                  }
                };
                // the rows are committed now: the table and the catalog see the rights and the category
                isInstallationRunning = false;
                // The domain table and the catalog are changed inside UI.access, so the change
                // runs under the session lock rather than directly on this thread.
                UI.getCurrent().access(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      domainManagement.createDomainTableRow(null, domain);
                      CategoryComponent.rebuildCatalog(null);
                    } catch (Exception e) {
                      SharedComponents.showStackTrace(e);
                    }
                  }
                });
                writeln(InstallationProgress.Type.MSG, "Installation successful. You can close the window!");
              } catch (final Exception e) {
                // Cleared first so the user can close the window after a failure.
                isInstallationRunning = false;
                // Deleting here and nulling the field means the finally block finds nothing left
                // to delete on the failure path.
                if (archiveFile != null) {
                  archiveFile.delete();
                  archiveFile = null;
                }
                // The stack trace is shown through UI.access because this code runs on the install
                // thread.
                UI.getCurrent().access(new Runnable() {
                  @Override
                  public void run() {
                    SharedComponents.showStackTrace(e);
                  }
                });
              } finally {
                // delete the temporary file
                if (archiveFile != null) {
                  archiveFile.delete();
                  archiveFile = null;
                }
              }
            }
          };
          // Disabled before the thread starts so a second click can't launch another installation;
          // only a new upload enables it again.
          install.setEnabled(false);
          thread.start();
        } catch (Exception e) {
          // Catches failures before the thread starts, such as loading the existing domains.
          SharedComponents.showStackTrace(e);
        }
      }
    });
    this.windowManager.addButtonStyle(this.install);
    
    // add the button layout
    HorizontalLayout hLayout = new HorizontalLayout(this.upload, this.install);
    hLayout.setSpacing(true);
    // Margin only at the top and left.
    hLayout.setMargin(new MarginInfo(true, false, false, true));
    
    HorizontalLayout formLayout = new HorizontalLayout();
    formLayout.setMargin(new MarginInfo(false, false, false, true));
    formLayout.setSizeUndefined();
    
    this.dbName = new TextField(this.windowManager.getUItext("databaseName"));
    formLayout.addComponent(this.dbName);
    // The name field, the demo-data box and the tab sheet start disabled; setUploadFileData
    // enables them after reading an archive.
    this.dbName.setEnabled(false);
    
    this.installDemoData = new CheckBox(this.windowManager.getUItext("installTestData"));
    this.installDemoData.setEnabled(false);
    formLayout.addComponent(this.installDemoData);
    
    // add the tabsheet
    this.tabsheet = new TabSheet();
    this.tabsheet.setEnabled(false);
    if (this.windowManager.isValoTheme()) {
      this.tabsheet.setStyleName(WindowManager.VALO_TABSHEET_STYLE);
    }
    this.tabsheet.setHeight("200px");
    
    // the description tab
    this.descriptionLabel = SharedComponents.createLabel("");
    // The tab handle is kept so an upload can put the archive's icon on it.
    this.descriptionTab = this.tabsheet.addTab(this.descriptionLabel, this.windowManager.getUItext("description"));
    
    // the prerequisites tab
    this.prereqTable = new Table();
    // The prerequisite columns are added per upload in setUploadFileData, not here.
    this.tabPrereq = this.tabsheet.addTab(this.prereqTable, this.windowManager.getUItext("prerequisites"), MediaLoader.loadSystemPNGicon("checkbox"));
    
    // the groups tab
    Label labelGroup = new Label();
    labelGroup.setValue("<b>" + this.windowManager.getUItext("group") + ":</b> ");
    labelGroup.setContentMode(ContentMode.HTML);
    VerticalLayout groupLayout = new VerticalLayout();
    groupLayout.addComponent(SharedComponents.createVSpacer(2));
    groupLayout.addComponent(labelGroup);
    groupLayout.addComponent(SharedComponents.createVSpacer(2));
    this.groupTable = new Table();
    String tmp = this.windowManager.getUItext("name");
    this.groupTable.addContainerProperty(tmp, String.class, null);
    tmp = this.windowManager.getUItext("description");
    this.groupTable.addContainerProperty(tmp, String.class, null);
    this.groupTable.setPageLength(5);
    // With multi-select on, groupTable.getValue() returns a Set, which the install thread reads as
    // Set<Group>.
    this.groupTable.setMultiSelect(true);
    this.groupTable.setSelectable(true);
    groupLayout.addComponent(this.groupTable);
    this.tabsheet.addTab(groupLayout, this.windowManager.getUItext("groups"), MediaLoader.loadSystemPNGicon("group"));
    
    // add the default groups
    List<Base> grpList = Base.loadEntities(null, Group.class, null, false);
    Group.addBuildInGroups(grpList);
    for (Base b : grpList) {
      Group group = (Group) b;
      if (group.getHistId() < 0) {
        // The group description is used as a UI text key, so the table shows the localized text.
        tmp = this.windowManager.getUItext(group.getDescription());
        this.groupTable.addItem(new Object[] { group.getName(), tmp }, group);
        this.groupTable.select(group); // select all groups
      }
    }

    // the category tab
    VerticalLayout categoryLayout = new VerticalLayout();
    this.tabsheet.addTab(categoryLayout, this.windowManager.getUItext("categories"), MediaLoader.loadSystemPNGicon("category"));
    
    Label catLabel = new Label();
    catLabel.setValue("<b>" + this.windowManager.getUItext("categories") + ":</b> ");
    catLabel.setContentMode(ContentMode.HTML);
    categoryLayout.addComponent(SharedComponents.createVSpacer(2));
    categoryLayout.addComponent(catLabel);
    categoryLayout.addComponent(SharedComponents.createVSpacer(2));
    this.categoryTable = new Table();
    categoryLayout.addComponent(this.categoryTable);
    
    tmp = "Icon";
    this.categoryTable.addContainerProperty(tmp, Image.class, null);
    tmp = this.windowManager.getUItext("name");
    this.categoryTable.addContainerProperty(tmp, String.class, null);
    tmp = this.windowManager.getUItext("displayName");
    this.categoryTable.addContainerProperty(tmp, String.class, null);
    tmp = this.windowManager.getUItext("description");
    this.categoryTable.addContainerProperty(tmp, String.class, null);
    this.categoryTable.setPageLength(5);
    this.categoryTable.setSelectable(true);
    
    // Categories are sorted by DBcategory's natural order before the rows are added, so the table
    // shows them in that order.
    List<Base> tmpList = Base.loadEntities(null, DBcategory.class, null, false);
    ArrayList<DBcategory> catList = new ArrayList<>();
    for (Base b : tmpList) {
      catList.add((DBcategory) b);
    }
    Collections.sort(catList);
    for (DBcategory c : catList) {
      createCategoryTableRow(null, c);
    }
    
    // the installation tab
    VerticalSplitPanel vsplit = new VerticalSplitPanel();
    // A locked 30-pixel top part holds the progress bar and counter, and the lower part holds the
    // log label.
    vsplit.setSplitPosition(30, Sizeable.Unit.PIXELS);
    vsplit.setLocked(true);
    vsplit.addStyleName("small");

    this.installationProgress = new ProgressBar();
    this.counter = SharedComponents.createLabel(""); 

    HorizontalLayout hlayout = new HorizontalLayout(this.installationProgress,
            SharedComponents.createHSpacer(2), this.counter);

    hlayout.setMargin(new MarginInfo(true, false, false, true));
    vsplit.setFirstComponent(hlayout);
    this.messageLabel = SharedComponents.createLabel("");
    this.messageLabel.setImmediate(true);
    vsplit.setSecondComponent(new HorizontalLayout(SharedComponents.createHSpacer(4),
            this.messageLabel));
    this.tabInstallation = this.tabsheet.addTab(vsplit, this.windowManager
            .getUItext("installation"), MediaLoader.loadSystemPNGicon("log"));
    // Disabled until an install starts; each new upload disables it again.
    this.tabInstallation.setEnabled(false);
    
    // change the theme adapted components to the layout
    this.vLayout = new VerticalLayout(hLayout, formLayout, this.tabsheet);
    this.vLayout.setSpacing(true);
    AbstractComponent ac;
    // Under the Valo theme the layout is used directly; otherwise it is wrapped in a full-size
    // Panel.
    if (this.windowManager.isValoTheme()) {
      ac = this.vLayout;
    } else {
      Panel p = new Panel();
      p.setContent(this.vLayout);
      p.setSizeFull();
      ac = p;
    }
    
    // add the layout to the win
    this.installWin.setContent(ac);
    UI.getCurrent().addWindow(this.installWin);
  }


  @Override
  public void setUploadMemoryData(String name, byte[] data, MimeType mimeType) throws Exception {
    // an archive comes in memory only when no temporary file could be made, which the upload has
    // already warned of; it is read from a file only
  }

  @SuppressWarnings({ "resource", "unchecked" })
  @Override
  public void setUploadFileData(String name, File file, MimeType mimeType) throws Exception {
    // Makes the name field and tabs usable now that an archive has arrived.
    enableComponents(true);
    
    // Only info.xml, icon.png and the entries under classes/ are taken from the archive, keyed by
    // their path. info.xml must be present because it is decoded as UTF-8 right away, while
    // icon.png is optional.
    HashMap<String, byte[]> archiveMap = SevenZip.exctact(file.getAbsoluteFile(), new String[] { "info.xml", "icon.png", "classes/" });
    
    // get the info.xml data
    String infoXML = new String(archiveMap.get("info.xml"), "UTF8");
    // The parsed info supplies the description, the suggested name and the installer class name
    // used below.
    this.domainInfo = DomainInfo.deserialize(infoXML);
  
    
    // write the description
    this.descriptionLabel.setValue(this.domainInfo.getDescription(this.lang));
    // the archive of an earlier upload in this window is replaced
    if (this.archiveFile != null) {
      this.archiveFile.delete();
    }
    // The window now owns this file: close(), the install thread or the next upload deletes it.
    this.archiveFile = file;
    // The name field is prefilled with the archive's suggested database name; the user may change
    // it before installing.
    this.dbName.setValue(this.domainInfo.getDBname());
    byte[] dbIcon = archiveMap.get("icon.png");
    if (dbIcon != null) {
      this.descriptionTab.setIcon(MediaLoader.createIcon(dbIcon, MimeType.PNG));
    }
    // The log, the installation tab and the tab selection are reset, so a new upload starts on the
    // description tab with an empty log.
    this.messageLabel.setValue("");
    this.messageText = "";
    this.tabInstallation.setEnabled(false);
    this.tabsheet.setSelectedTab(0);
    
    // load the installation class and create the instance
    SimpleClassLoader scl = new SimpleClassLoader();
    for (String s : archiveMap.keySet()) {
      if (s.startsWith("classes/")) {
        // Turns an entry path into a binary class name; for example, classes/com/x/Setup.class
        // becomes com.x.Setup.
        String className = s.substring("classes/".length(), s.lastIndexOf(".class")).replace("/", ".");
        scl.putClass(className, archiveMap.get(s));
      }
    }
    // The installer class named in info.xml must be among the bundled classes and must declare a
    // constructor taking a User, a String and a boolean; it is called with the current user, this
    // file's absolute path and true.
    Class<?> theClass = scl.findClass(this.domainInfo.getInstallationClass());
    this.domainInstallation = (DomainInstallationIface) theClass.getDeclaredConstructor(User.class, String.class, boolean.class).newInstance(WindowManager.getUser(), this.archiveFile.getAbsolutePath(), true);
 
    // fill the prerequisite table
    InstallationPrerequisite[] preList = this.domainInstallation.getInstallationPrerequisites();
    // Demo data starts enabled only if the installer has some; the prerequisites below can only
    // switch it off.
    this.installDemoData.setEnabled(this.domainInstallation.hasTestData());
    boolean enableInstall = true;
    this.prereqTable.removeAllItems();
    // With no prerequisites the tab is disabled and installation stays allowed.
    if (preList != null && preList.length > 0) {
      this.prereqTable.addContainerProperty(" ", Image.class, null);
      this.prereqTable.addContainerProperty(this.windowManager.getUItext("prerequisite"), Label.class, null);
      this.prereqTable.addContainerProperty(this.windowManager.getUItext("status"), Label.class, null);
      this.prereqTable.addContainerProperty(this.windowManager.getUItext("impact"), Label.class, null);
      int index = 0;
      for (InstallationPrerequisite pre : preList) {
        String icon = null;
        // Each message type picks a system icon, and row ids run 0, 1, 2 and so on in list order.
        switch (pre.getMessageType()) {
        case HINT:
          icon = "info";
          break;
        case WARN:
          icon = "warningSmall";
          break;
        case ERR:
          icon = "stopSign";
          break;
        }
        Image image = new Image(null, MediaLoader.loadSystemPNGicon(icon));
        String impact = pre.getImpactMessage();
        // Missing texts show as empty cells.
        if (impact == null) {
          impact = "";
        }
        String status = pre.getMessage();
        if (status == null) {
          status = "";
        }
        this.prereqTable.addItem(new Object[] { image, SharedComponents.createLabel(pre.getDescription()),
                    SharedComponents.createLabel(status), SharedComponents.createLabel(impact) }, index++);
        
        
        // set the impact to the install demo data check box or disable the install button
        if (pre.getImpact() != null) {
          // DISABLE_TEST_DATA turns off only the demo-data box, while DISABLE_INSTALLATION also
          // blocks the install button. Once any prerequisite blocks installation it stays blocked
          // for this archive; for example, HINT, then ERR with DISABLE_INSTALLATION, then WARN
          // leaves install disabled.
          if (pre.getImpact() == InstallationPrerequisite.Impact.DISABLE_TEST_DATA) {
            this.installDemoData.setEnabled(false);
          } else if (pre.getImpact() == InstallationPrerequisite.Impact.DISABLE_INSTALLATION) {
            this.installDemoData.setEnabled(false);
            enableInstall = false;
          }
        }
      }
      // The page length equals the row count, so every prerequisite shows without scrolling.
      this.prereqTable.setPageLength(preList.length);
      this.tabPrereq.setEnabled(true);
    } else {
      this.tabPrereq.setEnabled(false);
    }
    this.install.setEnabled(enableInstall);
  }

  @Override
  public void writeln(Type type, final String message) {
    // Splits the message into lines and gives each the same timestamp and a colored type tag,
    // ending each with <br>. The whole block goes in front of the earlier log, so the newest
    // entries come first. For example, with log L, writeln(MSG, "a\nb") gives the a line, then the
    // b line, then L, with MSG shown in green.
    StringBuffer buf = new StringBuffer();
    String lines[] = message.split("\n");

    String date = this.simpleDate.format(new Date());

    String color = null;
    switch (type) {
    case MSG:
      color = "Green";
      break;
    case WRN:
      color = "Khaki";
      break;
    case ERR:
      color = "Crimson";
      break;
    default:
      break;
    }

    for (String line : lines) {
      buf.append(date);
      buf.append(" <span style=\"color:");
      buf.append(color);
      buf.append("\">");
      buf.append(type.name());
      buf.append("</span> ");
      buf.append(line);
      buf.append("<br>");
    }
    buf.append(this.messageText);
    this.messageText = buf.toString();
    // The label is set inside UI.access because the installer calls this from its own thread;
    // messageText itself is built before that, on the calling thread.
    UI.getCurrent().access(new Runnable() {
      @Override
      public void run() {
        messageLabel.setValue(messageText);
      }
    });
  }

  @Override
  public void write(final Type type, final String message) {
    // Like writeln, but without splitting or a trailing <br>, so the caller controls line breaks.
    // With a null type only the raw message is prepended, without a timestamp or tag.
    StringBuffer buf = new StringBuffer();
    String date = this.simpleDate.format(new Date());

    if (type != null) {
      String color = null;
      switch (type) {
      case MSG:
        color = "Green";
        break;
      case WRN:
        color = "Khaki";
        break;
      case ERR:
        color = "Crimson";
        break;
      default:
        break;
      }

      buf.append(date);
      buf.append(" <span style=\"color:");
      buf.append(color);
      buf.append("\">");
      buf.append(type.name());
      buf.append("</span> ");
    }
    buf.append(message);
    buf.append(this.messageText);
    this.messageText = buf.toString();
    UI.getCurrent().access(new Runnable() {
      @Override
      public void run() {
        messageLabel.setValue(messageText);
      }
    });
  }

  @Override
  public void updateProgress(final int index, final int total) {
    // Shows index out of total on the bar and as text beside it; for example, 3 of 12 sets the bar
    // to 0.25 and the counter to 3/12.
    UI.getCurrent().access(new Runnable() {
        @Override
        public void run() {
          // Float division keeps the fraction from dropping to 0, which integer division would
          // give for every index below total.
          installationProgress.setValue((float) index / (float) total);
          counter.setValue("<div style=\"margin-left:4px;margin-top:-3px\">" + index + "/" + total + "</div>"); 
        }
      });
  }
}
