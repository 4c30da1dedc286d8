/*
 * Manages a Vaadin table of images, or of uploaded archive files, for several owners: wiki pages,
 * the global domain, and single icons or user pictures. Each static factory fixes the
 * ComponentType and the UploadRestriction, and the private constructor builds the table and an
 * upload button that opens showUpload. show() places the layout in a tab sheet or a window, and
 * updateImages loads rows inside a DAOhelper transaction, filling imageMap and panelMap keyed by
 * image hist id. deleteData, modifyData and updateImage depend on those maps, so a load must come
 * first. ImageUploader and ImageDropBox receive this instance and read the stop flags and button
 * setters, which only work after showUpload has built the window.
 */
package at.alletec.vaadin;

import at.alletec.ci.CI;
import at.alletec.ci.CIimage;
import at.alletec.ci.Image;
import at.alletec.ci.MimeType;
import at.alletec.db.Base;
import at.alletec.db.DAOhelper;
import at.alletec.db.DAOiface;
import at.alletec.ui.UIelement;
import at.alletec.user.User;
import at.alletec.util.SharedComponents;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * A component for images. 
 * 
 */
public class ImageComponent extends EditBase  {

  // component types 
  public enum ComponentType {
    /**
     * The type decides how the constructor casts its GUI argument, which branch show() and
     * updateImages take, and which restriction the factory sets.
     */
    WIKI_IMAGE, // wiki image component
    GLOBAL_IMAGE, // global image component
    DOMAIN_ICON, // domain icon component (1 image)
    USER_IMAGE, // user image component (1 image)
    CATEGORY_ICON, // category icon component (1 image)
    JS_LIBRARY,
    DOMAIN
  }
  
  // maximal file size for JS library
  public static final long MAX_JSLIB_UPLOAD = 50L*1024*1024;

  // max domain size
  public static final long MAX_DOMAIN_UPLOAD = 512L*1024*1024;
  
  // width and height of a thumbnail
  public static final int THUMBNAIL_WIDTH = 70;
  /**
   * Upper bounds passed to MediaLoader.loadCIimage for every thumbnail; the real sizes come back
   * from the ImageResource and drive the table height.
   */
  public static final int THUMBNAIL_HEIGHT = 60;

  /**
   * Set once in the constructor and never changed afterwards.
   */
  private ComponentType componentType;
  
  private final Table imgTable;             // the image table
  private TabSheet editTabSheet;            // the tab sheet for dynamic and static child content
  private CI ci;                            // CI
  private UIelement uiElement;              // UIelement
  private WikiEdit tabComponent;            // wiki component
  private SharedComponents share;           // shared components
  private Label updateCounter;              // update counter
  /**
   * Filled by updateImages; updateImage replaces a panel's content and deleteData removes the
   * panel from the wiki gallery by the same hist id.
   */
  private HashMap<Integer, Panel> panelMap; // map with key: ImageId value: Panel
  private VerticalLayout mainLayout;        // main layout
  private UploadRestriction uploadRestriction; // upload restriction
  private String uploadButtonCaption;       // caption of the upload button
  
  
  private Button switchUploadMethod; // switch upload method
  private Button webCam;            // web cam
  private Upload upload;            // the upload component (black bar)
  private Button stopDD;            // stop upload button
  private Button stopUpload;        // stop file upload
  /**
   * Set to true by the drop pane's stop button; the drop box reads it through isStopUploadDD and
   * it is reset through setStopDownloadDD.
   */
  private boolean stopUploadDD;     // stop drag and drop
  /**
   * Set to true by the stop button beside the upload bar; read through isStopUploadFile and
   * written through setStopDownloadFile.
   */
  private boolean stopUploadFile;   // stop upload button (during upload)

  private CssLayout dropPane;       // the drop pane (drag and drop)
  private HorizontalLayout hlayoutUpload; // the horizontal layout that holds the black upload bar and the stop button
  /**
   * False means the drop pane is shown; the switch button flips it, and the drop pane and the
   * upload bar are always shown the opposite way.
   */
  private boolean isFileUploadVisible = false; // flag which fileUpload method is visible
  /**
   * Rebuilt on every updateImages call; modifyData and updateImage read it, so it is null until
   * the first load.
   */
  private HashMap<Integer, CIimage> imageMap; // image map with key: ImageId value: Image

  /**
   * Written by modifyData so that updateImage, called after editing, knows which row and panel to
   * refresh.
   */
  private int selectedRow;                  // last selected row
  /**
   * Set only after a successful transactional load, so the tab listener loads at most once unless
   * a forced update is requested.
   */
  private boolean firstImageUpdate;         // true = images have been loaded once
  /**
   * Preloaded images, used instead of a database query only while firstImageUpdate is false.
   */
  private List<Base> allImages;             // list with images
  private Window window;                    // window
  
  /**
   * Only createDomainIconComponent sets this; for the user and category types it stays null and
   * their list is empty.
   */
  private Image image;                      // image object for domain, category and user component 
  /**
   * Chooses 16x16 instead of 100x100 pixels for the domain icon restriction.
   */
  private boolean isSmallIcon;              // for domain component
  private EditBase parentComponent;         // parent component
  /**
   * Set by the single-file factories; other classes fetch it through getExchangeImageIface.
   */
  private UploadDataExchange exchangeImageIface; // exchange image interface

  public UploadRestriction getUploadRestriction() {
    return uploadRestriction;
  }

  public EditBase getParentComponent() {
    return parentComponent;
  }

  public boolean isSmallIcon() {
    return isSmallIcon;
  }

  // methods to show the image upload form
  public void showUpload() {
    // Each call builds a new modal window and overwrites the upload fields, so the stop flags and
    // button setters act on the most recent window. Any exception is shown through showStackTrace
    // rather than thrown.
    try {
      Window show = new Window("Upload");
      show.setWidth("370px");
      show.setHeight("360px");
      show.setResizable(true);
      show.setDraggable(true);
      show.setModal(true);
      HorizontalLayout hlayout = new HorizontalLayout();
      this.switchUploadMethod = new Button();
      switchUploadMethod.setStyleName("small");
      switchUploadMethod.setIcon(MediaLoader.loadSystemPNGicon("upload"));
      switchUploadMethod.setDescription(this.share.getUItext("fileUpload"));
      switchUploadMethod.addClickListener(new Button.ClickListener() {
        @Override
        public void buttonClick(Button.ClickEvent event) {
          // The drop pane and the file upload bar are mutually exclusive; the icon and tooltip
          // describe the method the next click switches to.
          isFileUploadVisible = !isFileUploadVisible;
          dropPane.setVisible(!isFileUploadVisible);
          hlayoutUpload.setVisible(isFileUploadVisible);
          switchUploadMethod.setIcon(MediaLoader.loadSystemPNGicon(isFileUploadVisible ? "drag" : "upload"));
          switchUploadMethod.setDescription(share.getUItext(isFileUploadVisible ? "dragAndDropfFileUpload" : "fileUpload"));
        }
      });

      this.webCam = new Button();
      webCam.setIcon(MediaLoader.loadSystemPNGicon("webcam"));
      webCam.addClickListener(new Button.ClickListener() {
        @Override
        public void buttonClick(Button.ClickEvent event) {
          WebCam wc = new WebCam();
          // Only the user image webcam gets the upload window as its parent; every other type
          // passes null.
          Window parentWindow = componentType == ComponentType.USER_IMAGE ?  show : null; 
          wc.openWebcam(share, 
                        ImageComponent.this,
                        parentWindow);
        }
      });
      boolean enableWebCam;
      // Domain and category icons always have the webcam disabled; the other types follow
      // WindowManager.isWebCamSupport.
      if (componentType == ComponentType.DOMAIN_ICON || componentType == ComponentType.CATEGORY_ICON) {
        enableWebCam = false;
      } else {
        enableWebCam = WindowManager.isWebCamSupport();
      }
      webCam.setEnabled(enableWebCam);
      webCam.setStyleName("small");
      VerticalLayout buttonGroup = new VerticalLayout(new Component[] {this.switchUploadMethod, SharedComponents.createVSpacer(3)});
      // JS library and domain uploads get no webcam button at all, only the switch button and
      // spacer.
      if (componentType != ComponentType.JS_LIBRARY && componentType != ComponentType.DOMAIN) buttonGroup.addComponent(webCam);

      this.dropPane = new CssLayout();
      this.dropPane.setStyleName("cssborder");
      this.dropPane.setWidth("300px");
      this.dropPane.setHeight("43px");
      // The class name is written out in full because this file imports at.alletec.ci.Image, which
      // would otherwise shadow the Vaadin image component.
      this.dropPane.addComponent(new com.vaadin.ui.Image(null, MediaLoader.loadSystemPNGicon("drag_big")));
      // Disabled until the drop box enables it through setEnabledStopDDUploadButton during an
      // upload; a click only sets the flag that the drop box polls.
      stopDD = new Button();
      stopDD.setIcon(MediaLoader.loadSystemPNGicon("stop"));
      share.addButtonStyle(stopDD);
      stopDD.setEnabled(false);
      stopDD.addClickListener(new Button.ClickListener() {
        @Override
        public void buttonClick(Button.ClickEvent event) {
          stopUploadDD = true;
        }
      });
      Label label = SharedComponents.createLabel("<div style=\"font-size:150%\">" + share.getUItext("upload") + "</div>");
      label.setWidth("125px");
      this.dropPane.addComponent(label);
      this.dropPane.addComponent(stopDD);
      // Handed to the drop box below, which writes HTML progress text into it.
      this.updateCounter = new Label("");
      this.updateCounter.setContentMode(ContentMode.HTML);
      this.updateCounter.setImmediate(true);
      this.updateCounter.setSizeUndefined();
      this.dropPane.addComponent(this.updateCounter);

      // Progress table shared by the file upload and the drop box; its three column ids are
      // localized texts, so both writers must use the same texts.
      final Table table = new Table(this.share.getUItext("uploadProgress"));
      table.setPageLength(10);
      table.addStyleName("striped");
      table.setSortEnabled(false);
      String file = this.share.getUItext("upFile");
      String stop = this.share.getUItext("upStop");
      String progress = this.share.getUItext("upProgress");
      Container container = new IndexedContainer();
      container.addContainerProperty(file, String.class, null);
      container.addContainerProperty(stop, Button.class, null);
      container.addContainerProperty(progress, ProgressBar.class, null);
      table.setContainerDataSource(container);
      table.setColumnWidth(file, 170);
      // The stop column is just wider than its header: the header text's pixel width plus 5.
      table.setColumnWidth(stop, WindowManager.getStringWidthInPixel(stop) + 5);
      table.setColumnWidth(progress, 85);
      // One receiver handles the started, progress, succeeded and failed events. It shares the progress
      // table and upload window with the drop box.
      final ImageUploader receiver = new ImageUploader(this, this.share, table, show);    
      this.upload = new Upload(null, receiver);
      // Immediate mode starts the upload as soon as a file is chosen, without a separate submit
      // step.
      this.upload.setImmediate(true);
      this.upload.setButtonCaption(this.uploadButtonCaption);
      this.upload.addSucceededListener(receiver);
      this.upload.addProgressListener(receiver);
      this.upload.addStartedListener(receiver);
      this.upload.addFailedListener(receiver);
      this.upload.setSizeUndefined();
      // Disabled until the receiver enables it through setEnabledStopFileUploadButton.
      this.stopUpload = new Button();
      this.stopUpload.setIcon(MediaLoader.loadSystemPNGicon("stop"));
      share.addButtonStyle(this.stopUpload);
      this.stopUpload.setEnabled(false);
      this.stopUpload.addClickListener(new Button.ClickListener() {
        @Override
        public void buttonClick(Button.ClickEvent event) {
          stopUploadFile = true;
        }
      });

      final ImageDropBox dropBox = new ImageDropBox(this, share, dropPane, updateCounter, table, show);
      dropBox.setSizeUndefined();
      this.hlayoutUpload = new HorizontalLayout();
      this.hlayoutUpload.addComponent(upload);      
      this.hlayoutUpload.addComponent(SharedComponents.createVSpacer(4));      
      this.hlayoutUpload.addComponent(stopUpload);
      this.hlayoutUpload.setSizeUndefined();
      // Hidden at first so that the drop pane is the visible method when the window opens.
      this.hlayoutUpload.setVisible(false);
      hlayout.setSpacing(true);
      hlayout.addComponent(SharedComponents.createHSpacer(2));
      hlayout.addComponent(buttonGroup);
      hlayout.addComponent(dropBox);
      hlayout.addComponent(hlayoutUpload);   
      hlayout.setHeight("43px");
      VerticalLayout vlayout = new VerticalLayout();
      vlayout.setSpacing(true);
      vlayout.addComponent(SharedComponents.createVSpacer(2));
      vlayout.addComponent(hlayout);
      vlayout.addComponent(new HorizontalLayout(new Component[] {SharedComponents.createHSpacer(8), table}));
      Panel panel = new Panel();
      panel.setSizeFull();
      panel.setContent(vlayout);
      show.setContent(panel);
      UI.getCurrent().addWindow(show);
    } catch (Exception e) {
      SharedComponents.showStackTrace(e);
    }
  }

  /**
   * Global images accept web image MIME types with the first restriction argument 0, as noted
   * below.
   */
  public static ImageComponent createGlobalImageComponent(SharedComponents share, TabSheet tabSheet) {
    ImageComponent ic = new ImageComponent(ComponentType.GLOBAL_IMAGE, share, tabSheet, null, null, null);
    // setup upload restriction
    ic.uploadRestriction = new UploadRestriction(0 /* no size restriction */,
                                                 MimeType.getWebImageMimeTypes());
    ic.uploadButtonCaption = share.getUItext("selectImage");
    return ic;
  }

  public static ImageComponent createWIKIimageComponent(SharedComponents share, WikiEdit wikiEdit, CI ci, UIelement uiElement, List<Base> preloadedImages) {
    ImageComponent ic = new ImageComponent(ComponentType.WIKI_IMAGE, share, wikiEdit, ci, uiElement, preloadedImages);
    // setup upload restriction
    ic.uploadRestriction = new UploadRestriction(0 /* no size restriction */,
                                                 MimeType.getWebImageMimeTypes());
    ic.uploadButtonCaption = share.getUItext("selectImage");
    return ic;
  }

  /**
   * Domain icons allow one web image of 16x16 pixels when small and 100x100 otherwise.
   */
  public static ImageComponent createDomainIconComponent(UploadDataExchange exImageIface, SharedComponents share, Window window, Image icon, boolean isIconSmall) {
    ImageComponent ic = new ImageComponent(ComponentType.DOMAIN_ICON, share, window, null, null, null);
    ic.image = icon;
    ic.isSmallIcon = isIconSmall;
    ic.setExchangeImageIface(exImageIface);
    // setup upload restriction
    ic.uploadRestriction = new UploadRestriction(1 /* 1 image */,
                                                 MimeType.getWebImageMimeTypes(),
                                                 isIconSmall ? 16 : 100,
                                                 isIconSmall ? 16 : 100 );
    ic.uploadButtonCaption = share.getUItext("selectImage");
    return ic;
    
  }

  /**
   * Builds its own SharedComponents with only the window manager given, so UI texts come from that
   * instance.
   */
  public static ImageComponent createCategoryIconComponent(UploadDataExchange exImageIface, Window window, WindowManager windowManager) throws Exception {
    SharedComponents share = new SharedComponents(null, null, windowManager);
    ImageComponent ic = new ImageComponent(ComponentType.CATEGORY_ICON, share, window, null, null, null);
    ic.setExchangeImageIface(exImageIface);
    // setup upload restriction
    ic.uploadRestriction = new UploadRestriction(1 /* 1 image */,
                                                 MimeType.getWebImageMimeTypes(),
                                                 16,
                                                 16 );
    ic.uploadButtonCaption = share.getUItext("selectImage");
    return ic;
  }

  /**
   * Only 7z archives are allowed, up to MAX_JSLIB_UPLOAD, that is 50 x 1024 x 1024 = 52,428,800
   * bytes.
   */
  public static ImageComponent createJsLibComponent(UploadDataExchange exImageIface, Window window, WindowManager windowManager) throws Exception {
    SharedComponents share = new SharedComponents(null, null, windowManager);
    ImageComponent ic = new ImageComponent(ComponentType.JS_LIBRARY, share, window, null, null, null);
    // setup upload restriction
    ic.uploadRestriction = new UploadRestriction(1 /* 1 file */,
                                                 EnumSet.of(MimeType._7Z));
    ic.uploadRestriction.setMaxFileSize(MAX_JSLIB_UPLOAD);
    ic.setExchangeImageIface(exImageIface);
    ic.uploadButtonCaption = share.getUItext("selectJSlib");
    return ic;
  }

  /**
   * Same as the JS library factory but with MAX_DOMAIN_UPLOAD, 512 x 1024 x 1024 = 536,870,912
   * bytes.
   */
  public static ImageComponent createDomainComponent(UploadDataExchange exImageIface, Window window, WindowManager windowManager) throws Exception {
    SharedComponents share = new SharedComponents(null, null, windowManager);
    ImageComponent ic = new ImageComponent(ComponentType.DOMAIN, share, window, null, null, null);
    // setup upload restriction
    ic.uploadRestriction = new UploadRestriction(1 /* 1 file */,
                                                 EnumSet.of(MimeType._7Z));
    ic.uploadRestriction.setMaxFileSize(MAX_DOMAIN_UPLOAD);
    ic.setExchangeImageIface(exImageIface);
    ic.uploadButtonCaption = share.getUItext("selectDatabase");
    return ic;
  }

  /**
   * The SharedComponents here carries the given user; the restriction passes 640 and 480 as the
   * image dimensions.
   */
  public static ImageComponent createUserImageComponent(UploadDataExchange exImageIface, User user, Window window, WindowManager windowManager) throws Exception {
    SharedComponents share = new SharedComponents(user, null, windowManager);
    ImageComponent ic = new ImageComponent(ComponentType.USER_IMAGE, share, window, null, null, null);
    // setup upload restriction
    ic.uploadRestriction = new UploadRestriction(1 /* 1 image */,
                                                 MimeType.getWebImageMimeTypes(),
                                                 640,
                                                 480);
    ic.setExchangeImageIface(exImageIface);
    ic.uploadButtonCaption = share.getUItext("selectImage");
    return ic;
  }

  @Override
  protected void deleteData() throws Exception {
    // With a domain set, nothing is deleted unless the window manager's isOnlyOneOpenDomainOpen
    // check passes; without a domain the check is skipped.
    if (this.share.getDomain() != null && !this.share.getWindowManager().isOnlyOneOpenDomainOpen(this.share.getDomain())) return;
    @SuppressWarnings("unchecked")
    Collection<Integer> set = (Collection<Integer>)imgTable.getValue(); // table id's
    DAOhelper dao = new DAOhelper(this.share.getDomain(), this.share.getUser());
    // Each image is deleted in its own transaction; a failure rolls back only that one, shows the
    // trace and continues with the next id.
    for (Integer i: set) {
      try {
        dao.beginTransaction();
        dao.deleteCIimage(i, true);
        dao.endTransaction();
        imgTable.removeItem(i);
        if (this.tabComponent != null) {
          this.tabComponent.getGallery().removeComponent(panelMap.get(i));
          // After the last row is gone, the wiki editor's image button is disabled and its split
          // is reset.
          if (imgTable.size() == 0) {
            this.tabComponent.enableImageButton(false);
            this.tabComponent.resetVsplit();
          }
        }
      } catch (Exception e) {
        dao.rollback();
        SharedComponents.showStackTrace(e);
      }
    }
  }

  @Override
  protected void modifyData(Object tableRowId) throws Exception {
    // The same domain check as in deleteData applies before an image can be edited.
    if (this.share.getDomain() != null && !this.share.getWindowManager().isOnlyOneOpenDomainOpen(this.share.getDomain())) return;
    // Remembered so that updateImage can later refresh this row; imageMap must already be filled
    // by a load.
    selectedRow = (Integer) tableRowId;
    EditImage editImage = new EditImage(this, imageMap.get((Integer) tableRowId), this.share);
    editImage.openWindow();
  }

  public Table getTable() { 
    return this.imgTable;
  }

  private ImageComponent(ComponentType type, SharedComponents sharedComponents, Object guiObject, CI ci, UIelement uiElement, List<Base> preloadedImages) {
    // The base class gets modify and delete buttons; the upload button is added in front of them
    // below.
    super(sharedComponents.getWindowManager(), EnumSet.of(ButtonType.MODIFY, ButtonType.DELETE), true);
    this.ci = ci;
    this.componentType = type;
    this.uiElement = uiElement;
    this.share = sharedComponents;
    // The GUI object is cast by type: a WikiEdit for wiki images, a TabSheet for global images, a
    // Window for the single-image types. JS library and domain components keep no reference to it.
    switch(type) {
      case WIKI_IMAGE:
        this.tabComponent = (WikiEdit)guiObject;
        this.editTabSheet = (TabSheet)this.tabComponent.getComponent();
        break;
      case GLOBAL_IMAGE:
        this.editTabSheet = (TabSheet)guiObject;
        break;
      case DOMAIN_ICON:
      case USER_IMAGE:
      case CATEGORY_ICON:
        this.window = (Window)guiObject;
      default: 
        break;
    }
    this.allImages = preloadedImages;
    this.mainLayout = getMainLayout();
    this.panelMap = new HashMap<>(); 
    Button upload = new Button();
    upload.setStyleName("small");
    upload.setIcon(MediaLoader.loadSystemPNGicon("upload"));
    upload.addClickListener(new Button.ClickListener() {
      @Override
      public void buttonClick(Button.ClickEvent event) {
        showUpload();
      }
    });
    this.getControlButtons().addComponentAsFirst(upload);
    imgTable = new Table();
    // The localized column texts are also the property ids that updateImage uses to replace cell
    // values.
    imgTable.addContainerProperty(share.getUItext("image"), com.vaadin.ui.Image.class,  null);
    imgTable.addContainerProperty(share.getUItext("imageName"), String.class,  null);
    imgTable.addContainerProperty(share.getUItext("imageSize"), String.class,  null);

    setMainTableProperties(imgTable, share.getUItext("imageName"));  
    mainLayout.addComponent(SharedComponents.createVSpacer(3));
    mainLayout.addComponent(imgTable);
  }

  /**
   * Wiki and global types get a tab, and images load the first time it is selected. Single-image
   * types fill their window and load at once. All other types do nothing. The tab is returned only
   * for the tab types, otherwise null.
   */
  public TabSheet.Tab show() {
    TabSheet.Tab tab = null;
    if (this.componentType == ComponentType.WIKI_IMAGE || this.componentType == ComponentType.GLOBAL_IMAGE) {
      tab = editTabSheet.addTab(mainLayout, share.getUItext("images"), MediaLoader.loadSystemPNGicon("pictures"));
      this.editTabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
        @Override
        public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
          if (editTabSheet.getSelectedTab().equals(mainLayout)) {
            try {
              updateImages(false);
            } catch (Exception e) {
              SharedComponents.showStackTrace(e);
            }
          }
        }
      });
    } else if (this.componentType == ComponentType.DOMAIN_ICON || this.componentType == ComponentType.USER_IMAGE
        || this.componentType == ComponentType.CATEGORY_ICON) {
      Panel p = new Panel(mainLayout);
      p.setSizeFull();
      this.window.setContent(p);
      try {
        updateImages(false);
      } catch (Exception e) {
        SharedComponents.showStackTrace(e);
      }
    }
    return tab;
  }

  public void updateImages(boolean forceUpdate) throws Exception {
    // Loads when forced or when nothing has been loaded yet; the flag is set only after the
    // transaction ends, and on failure the transaction is rolled back and the exception rethrown.
    if (forceUpdate || !this.firstImageUpdate) {
      DAOhelper dao = new DAOhelper(this.share.getDomain(), this.share.getUser());
      try {
         dao.beginTransaction();
         updateImages(dao.getDAOiface(), ci, uiElement);
         dao.endTransaction();
         this.firstImageUpdate = true;
      } catch (Exception e) {
        dao.rollback();
        throw e;
      }
    }
  }

  /**
   * Uses the caller's DAO and current ci and uiElement; no transaction is opened and
   * firstImageUpdate is not set here.
   */
  public void updateImages(DAOiface dao) throws Exception {
    updateImages(dao, ci, uiElement);
  }

  public void updateImages(DAOiface dao, CI ci, UIelement ui) throws Exception {
    // Stores the given ci and UI element, so later calls without them reuse these values.
    this.ci = ci;
    uiElement = ui;
    imgTable.setColumnWidth("", 80);

    List<Base> list = null;
    // Preloaded images replace the query only before the first completed load.
    if (!this.firstImageUpdate && this.allImages != null) {
      list = this.allImages;
    } else {
      // load all relevant images
      if (this.componentType == ComponentType.WIKI_IMAGE) {
        list = CIimage.loadAll(dao, ci.getHistId(), ui.getComposedId(), true);
      } else if(this.componentType == ComponentType.GLOBAL_IMAGE) {
        list = CIimage.loadAll(dao, this.share.getDomain().getHistId(), true);
      }
      if (this.componentType == ComponentType.DOMAIN_ICON || this.componentType == ComponentType.USER_IMAGE ||
          this.componentType == ComponentType.CATEGORY_ICON) {
        list = new ArrayList<>();  
        // The single image is reloaded by hist id and converted into a CIimage; with no image the
        // list stays empty and the table is cleared.
        if (image != null) list.add(CIimage.convert(Image.load(dao, image.getHistId())));
      }
    }
    // Page length equals the row count, so every row shows unless the height cap below applies.
    imgTable.setPageLength(list.size());
    imgTable.removeAllItems();
    // Only the wiki editor has a gallery; it is emptied and its image button is enabled only when
    // there are images.
    if (this.tabComponent != null) {
      this.tabComponent.getGallery().removeAllComponents();
      if (list.size() == 0) {
        this.tabComponent.enableImageButton(false);
      } else {
        this.tabComponent.enableImageButton(true);
      }
    }
    int totalThumbnailHeight = 0;
    boolean tableAdjust = false;
    int totalThumbnailWidth = 0;
    int maxThumbnailHeight = 0;
    // A fresh map replaces the old one, so deleted images vanish from it; panelMap entries are
    // only overwritten.
    this.imageMap = new HashMap<>();
    for (Base b: list) {
      final CIimage img = (CIimage)b;
      // The hist id keys imageMap, panelMap and the table item, which is how the three stay
      // linked.
      imageMap.put(img.getHistId(), img);

        // update gallery
        final Panel p = new Panel();
        ImageResource ir = MediaLoader.loadCIimage(dao, 0, img, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT); // load thumbnails
        Resource r = ir.getResource();
        p.setContent(new com.vaadin.ui.Image("", r));
        p.setDescription(img.getName());
        // A click inserts a URL-encoded name into the editor, for example "my pic.png" becomes
        // "$IMAGE(my+pic.png)"; nothing happens outside the wiki editor.
        p.addClickListener(new MouseEvents.ClickListener() {
          @Override
          public void click(MouseEvents.ClickEvent event) {
            String name = null;
            try {
              name = URLEncoder.encode(img.getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
            if(ImageComponent.this.tabComponent != null) {
              ImageComponent.this.tabComponent.getCKEditorTextField().insertHtml("$IMAGE(" + name + ")");
            }
          }
        });
        if (this.tabComponent != null) this.tabComponent.getGallery().addComponent(p);
        this.panelMap.put(img.getHistId(), p);
        // update table
        totalThumbnailHeight += ir.getHeight();
        totalThumbnailWidth += ir.getWidth();
        maxThumbnailHeight = Math.max(maxThumbnailHeight, ir.getHeight());
        // The table is capped at 300px once the summed thumbnail heights exceed 300. For example,
        // five 60 px thumbnails sum to 300 and do not trigger it, but a sixth (360) does. The cap
        // is set only once.
        if (!tableAdjust && totalThumbnailHeight > 300) {
          tableAdjust = true;
          imgTable.setHeight("300px");
        }
        // Row cells are a thumbnail captioned with the name, the name, and the size as width "x"
        // height, such as "640x480".
        imgTable.addItem(new Object[] {new com.vaadin.ui.Image(img.getName(), r),
                                       img.getName(),
                                       img.getWidth() + "x" + img.getHeight()}, img.getHistId());

      }
      // The wiki split is sized to the tallest thumbnail, and told whether the combined thumbnail
      // width exceeds 300 pixels.
      if (totalThumbnailWidth > 0 && this.tabComponent != null) {
        this.tabComponent.adjustVsplit(maxThumbnailHeight, totalThumbnailWidth > 300);
        this.tabComponent.enableImageButton(true);
      }
  }

  /**
   * Refreshes the row and gallery panel for selectedRow after an edit. The thumbnail is reloaded
   * with a null DAO, then the image and name cells and the panel's content and tooltip are
   * replaced. Needs modifyData to have run first.
   */
  public void updateImage() throws Exception{
    // update the table
    Item item = imgTable.getItem(selectedRow);
    ImageResource thumbNail = MediaLoader.loadCIimage(null, 0, imageMap.get(selectedRow), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    Resource r = thumbNail.getResource();
    item.getItemProperty(share.getUItext("image")).setValue(new com.vaadin.ui.Image("", r));
    item.getItemProperty(share.getUItext("imageName")).setValue(imageMap.get(selectedRow).getName());
    // update the panel
    Panel p = panelMap.get(selectedRow);
    p.setContent(new com.vaadin.ui.Image("", r));
    p.setDescription(imageMap.get(selectedRow).getName());
  }

  /**
   * Polled by the drop box upload to learn that the user pressed the drop pane's stop button.
   */
  public boolean isStopUploadDD() {
    return this.stopUploadDD;
  }

  public boolean isStopUploadFile() {
    return this.stopUploadFile;
  }

  /**
   * Writes the drag-and-drop stop flag that isStopUploadDD returns.
   */
  public void setStopDownloadDD (boolean flag) {
    this.stopUploadDD = flag;
  }

  /**
   * Writes the file upload stop flag that isStopUploadFile returns.
   */
  public void  setStopDownloadFile(boolean flag) {
    this.stopUploadFile = flag;
  }

  /**
   * This and the two setters below use buttons created in showUpload, so they need an upload
   * window to have been opened.
   */
  public void setEnabledStopDDUploadButton(boolean flag) {
    this.stopDD.setEnabled(flag);
  }

  public void setEnabledStopFileUploadButton(boolean flag) {
    this.stopUpload.setEnabled(flag);
  }

  public void setEnabledSwitchUploadMethod(boolean flag) {
    this.switchUploadMethod.setEnabled(flag);
  }

  /**
   * Returns the upload of the most recently opened upload window, or null before showUpload has
   * run.
   */
  public Upload getUpload() {
    return this.upload;
  }

  /**
   * Returns the CI of this upload component.
   * May be null, if the component is embedded in the domain or category windows.
   * @return CI
   */
  public CI getCI() {
    return this.ci;
  }

  /**
   * Returns the UIelement of this upload component.
   * May be null, if the component is embedded in the domain or category windows.
   * @return UIelement
   */
  public UIelement getUI() {
    return this.uiElement;
  }

  /**
   * Empties only the table; the wiki gallery, imageMap and panelMap keep their contents.
   */
  public void clearImages() {
    imgTable.removeAllItems();
  }

  public ComponentType getImageComponentType() {
    return componentType;
  }

  public UploadDataExchange getExchangeImageIface() {
    return exchangeImageIface;
  }

  public void setExchangeImageIface(UploadDataExchange exchangeImageIface) {
    this.exchangeImageIface = exchangeImageIface;
  }



}
