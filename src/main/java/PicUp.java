/*
 * A MIDlet that browses the phone's picture folders as pages of fifteen thumbnails or as a
 * checkable list, previews, uploads and deletes pictures through a PicUploadClient, browses a
 * server-side album, saves downloaded pictures, and runs a product, cart and delivery-address
 * flow. Screens are built from the packed screenTable, and command and list-entry codes carry a
 * target screen plus flag bits that handleCommand decodes. leaveScreen and enterScreen, which the
 * static prepareScreen and finishScreen helpers expose, tear down and rebuild the current screen;
 * enterScreen also seeds nextState for screens that have background work. tick then advances that
 * per-screen state machine one step at a time, calling runTransfer for each network request and
 * painting progress, while onKeyPressed moves grid cursors or aborts by writing nextState. Most
 * state lives in shared public fields such as busy, nextState, the two pending flags and the page
 * and cursor positions.
 */
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the screen command listener and as the item command listener for cart entries;
 * screen ids and command codes are plain ints, written in hex throughout.
 */
public class PicUp extends MIDlet implements CommandListener, ItemCommandListener {
  /**
   * Id of the screen now shown; -1 until the first screen is chosen, which is what lets startApp
   * tell a first start from a resume. tick, paint, onKeyPressed, enterScreen and leaveScreen all
   * branch on it.
   */
  public int        screenState;
  private List    currentList;
  private Form    currentForm;
  /**
   * Ten text slots that outlive a form: leaveScreen copies each table-defined text field into the
   * slot named by its record, and buildScreen prefills new text fields from the same slot. Slots 0
   * to 2 are also written directly with product name, quantity and suggested file name.
   */
  public String[] formValues;
  /**
   * One entry per text field of the current form, packing the form item index in bits 0-7 and the
   * formValues slot from bit 8 up; for example item 2 bound to slot 3 is stored as 0x0302.
   */
  private Vector  formIndexes;
  /**
   * Parallel to the entries of currentList: entry i holds the command code that selecting entry i
   * passes to handleCommand, including the 0x0400 and 0x0800 flag bits.
   */
  private Vector  listIndexes;
  /**
   * Remembered selection of implicit lists, one Integer per screen, packing the screen id from bit
   * 8 up and the selected index in bits 0-7, so an index above 255 would spill into the screen
   * bits.
   */
  private Vector  listSelections;
  /**
   * Screen ids pushed by navigation commands that carry flag 0x0400; a back command with code 0
   * pops the most recent one.
   */
  private Vector  backStack;
  /**
   * First record word of the screen last built: its low nibble is the screen kind (1 form, 2 list)
   * and, for lists, bits 4-7 the list type, which leaveScreen reads to decide what to save.
   */
  private int     screenSpec;
  /**
   * Three persisted options loaded from record 1. Index 0 keeps the backlight on through Light;
   * index 1 switches picture handling from the single-picture thumbnail grid (screen 0x09) to the
   * checkable list (screen 0x10) with several selected paths.
   */
  public static boolean[]   optionFlags;
  public String uploadUrl = "";
  public String  dirListUrl = "";
  public String  dirContentsUrl = "";
  public String  getItemUrl = "";
  public String  getItemVideoUrl = "";
  public String  deleteItemUrl = "";
  public String  addCartUrl = "";
  public String  showCartUrl = "";
  public String  updateCartUrl = "";
  public String  removeCartItemUrl = "";
  public String  getProductInfosUrl = "";
  public String  getOrderStatusUrl = "";
  public String  getAddressUrl = "";
  public String  sendOrderAddressUrl = "";
  public String  getCountryListUrl = "";
  public        Graphics   graphicsContext;
  private       Image      currentImage;
  private       Image      logoImage;
  private       Image      hgLogoImage;
  private       Image      splashImage;
  /**
   * Thumbnail slots for one page of fifteen pictures, laid out three across and five down by
   * drawPaging; slot i shows picture i + page*15. Local pages and album pages share this array, so
   * switching between them clears it.
   */
  public        Image[]    pageImages;
  public        Image      previewImage;
  private       Image      errorImage;
  private       String     previewPath = "";
  /**
   * Path cached in each thumbnail slot, compared with picturePaths by loadPage to decide whether
   * the page is already loaded; an empty string marks an empty slot.
   */
  private       String[]   pageNames;
  /**
   * File URLs of the pictures found by loadPictureList, sorted by file name; list entries,
   * selectedFlags and pictureIndex all index into it.
   */
  public        String[]   picturePaths;
  /**
   * Set once loadPictureList has scanned the folders; cleared where the folder contents may have
   * changed so the next call rescans.
   */
  public	    boolean    listScanned; 
  public        String[]   selectedPaths;
  public        boolean[]  selectedFlags;
  public        boolean    multiSelect;
  public        int        selectedPos;
  /**
   * Asks the next paint to wipe the whole 240x320 area to white before drawing; runTransfer sets
   * it so text from a previous step does not remain on screen.
   */
  private       boolean    needsClear = false;
  /**
   * Column of the cursor on the local thumbnail page, 0 to 14 within pageRow; it may go briefly
   * outside that range while a key is handled, before the move methods bring it back.
   */
  private       int        pageCol;
  public        int        pictureIndex;
  private       int        pageRow;
  private       int        maxPageRow;
  private       int        cursorCol;
  /**
   * Index of the album item under the cursor, cursorCol + cursorRow*15, used to index dirContents.
   */
  public        int        cursorIndex;
  /**
   * cursorIndex of the album item whose preview was last downloaded, or -1; lets updateStateView
   * reuse previewImage instead of downloading again.
   */
  private       int        loadedIndex;
  public        int        cursorRow;
  /**
   * Album row whose thumbnails are currently in pageImages, or -1; updateStateAlbum reloads when
   * it differs from cursorRow.
   */
  private       int        loadedRow;
  public        int        maxCursorRow;
  public        int        itemIndex;
  /**
   * Direction of the last album page change; false makes updateStateAlbum put the cursor on the
   * last thumbnail of the newly loaded page.
   */
  private       boolean    movingForward;
  /**
   * Per-slot stamp, -1 for an empty slot; reset together with pageImages and pageNames.
   */
  public        int[]      pageStamps; 
  /**
   * Reset to 0 when a screen is entered or a transfer starts, and set to -1 when a flow finishes.
   */
  public	    int        busySeconds;
  private       int        animTick;
  /**
   * Toggled every fifth tickAnimation call; while false drawPaging skips the thumbnail under the
   * cursor, which makes it blink.
   */
  private       boolean    blinkOn;
  private       String     waitText;
  public        String     localeCode;
  public        boolean    busy;
  /**
   * Step of the current screen's state machine, advanced by tick. 0 means idle, 0xFFFFFFFE (the
   * int -2) sends the next tick to the error screen 0x0E and 0xFFFFFFFF (-1) marks a user abort;
   * other values are screen-specific steps.
   */
  public        int        nextState;
  public        String     sessionId;
  public        PicUpDirInfo[]     dirInfos;
  public        PicUpDirContent[]  dirContents;
  public        PicUpPriceInfo[]   priceInfos;
  public        PicUpCartContent[] cartContents;
  public        String     orderName;
  public        String[]   addressFields;
  private       String[]   messageLines;
  public        String     errorMessage;
  /**
   * Result of the last client request; 0 means success and any other value is treated as a
   * failure.
   */
  public        int        resultCode;
  /**
   * Request role (the role code passed to runTransfer) that last failed with a nonzero result;
   * appendFooter picks the error text from it.
   */
  public        int        errorState;
  public        boolean    resetCursor;
  public        int        progressDone;
  public        int        progressTotal;
  /**
   * Set together with repaintPending when a canvas screen starts its work thread and cleared when
   * that work ends; ensureLoaded starts the thread only while both are false, so one thread is
   * started per load.
   */
  public        boolean    redrawPending;
  public        boolean    repaintPending;  
  private       PicUploadClient	  client;
  /**
   * True when pageImages already holds the thumbnails of the current local page; enterScreen
   * decides from it whether to clear the cache, because album and local pages share the slots.
   */
  private       boolean             pagesReady = false;
  /**
   * Marks previewImage as possibly not matching the album item, which forces updateStateView to
   * download again even for the same cursorIndex.
   */
  private       boolean             previewStale = false;
	
	public String[] countryCodes;
	public String[] countryNames;
  
  	// pairs of words describing screens, commands, list entries, text fields and alerts
  	private int[] screenTable = {
  			1, 0, -16777211, 0, 50397299, 1024, 33620755, 1024, 513, 1, -16776683, 1, 50397299, 1025,
  			33620755, 1025, 1298, 4, -16726379, 1028, -16760315, 1028, -16777211, 1028, -16694123, 1028, -16759835, 4,
  			18738, 5, 16842867, 1029, 819987, 5, -16776651, 5, -16776619, 5, 17938, 3, 16842867, 1027, -16530875, 3,
  			-16612571, 1027, 385, 17, 50593907, 1041, 67107, 17, 385, 20, 50479219, 1044, 67107, 20, 385, 21, 50528371,
  			1045, 67107, 21, 1330, 16, 16826483, 1040, 33784275, 16, 67273811, 16, 100844067, 16, 134300035, 16,
  			167839267, 16, 321, 30, -16777115, 30, 17040035, 1054, 33703603, 30, 321, 31, -16777115, 31, 16925347, 1055,
  			33703603, 31, 321, 32, -16777115, 32, 16974499, 1056, 33703603, 32, 0, 4105, 0, 4108, 0, 4109, 0, 4106, 0,
  			4107, 0, 4114, 0, 4138, 0, 4137, 0, 4140, 0, 4143, 0, 4145, 0, 4146, 0, 4148, 0, 4153, 321, 33, -16777115,
  			33, 33851059, 1057, 16941731, 1057, 321, 34, -16777115, 34, 33851059, 1058, 16990883, 1058, 49152112, 1030,
  			49152128, 1031, 49152064, 1032, 417, 14, 33800579, 2062, 16842867, 1038, 426374, 15, 1073, 19, 4096660,
  			2067, 16990323, 1043, 33768499, 19, 17170, 56, -16579515, 56, -16006283, 56, 50544755, 1080, 49, 43,
  			17318003, 43, 34226963, 1067, 145, 45, 16941171, 1069, 623731, 45, 817, 51, -16777115, 51, 17646243, 1075,
  			820915, 1075, 177, 46, 17514611, 1070, 770835, 1070, 1009, 48, -16777115, 48, 17515171, 1072, 607923, 48,
  			369, 53, 17514611, 1077, 672883, 53, 0, 4196
	};
    /**
     * Language file contents without its two-byte length header: byte 0 names the text encoding
     * and little-endian offsets into the same array follow. Static so getString works without an
     * instance.
     */
    public static byte[] langData;
    public Displayable   currentDisplay;
    /**
     * Screen requested by the last switchScreen call, recorded for the PicUpStarter thread it
     * creates.
     */
    public int           targetScreen;
    /**
     * Last thumbnail loader started by loadPage; loadPage joins it before starting another so it
     * does not start a second loader while the previous one still fills pageImages.
     */
    Thread               loaderThread;

    /**
     * Maps a media type to a folder name with a trailing slash: 0 and 2 use the
     * contents.efs.pictures system property, 1 uses contents.efs.videos, each with a fixed
     * fallback when the property is absent, and 3 and 4 give fixed memory card folders. Example:
     * with the property unset, type 0 gives "efs-pictures/".
     */
    public static String getPicturesPath(int type) {
      String path = null;
      switch (type) {
        case 0:
        case 2: {
          path = System.getProperty("contents.efs.pictures");
          if (path == null) path = "efs-pictures";
          break;
        }
        case 1: {
          path = System.getProperty("contents.efs.videos");
          if (path == null) path = "efs-videos";
          break;
        }
        case 3: {
          path = "mmc-pictures";
          break;
        }
        case 4: {
          path = "mmc-videos";
          break;
        }
      }
      return path + "/";
    }
  
    /**
     * Order matters here: the error image is loaded first because it doubles as the thumbnail
     * placeholder, the language data must exist before initState reads waitText from it, and the
     * option flags must be loaded before the backlight is set.
     */
    public PicUp(){
      try {
          // A missing image leaves errorImage null; updateStateLoad then reports an error instead
          // of showing a placeholder.
          errorImage = Image.createImage("/images/error.png");  	
      } catch (Exception e) {}
      
      System.out.println("Compiled on 01/30/06 16:45:04");
      // Maps a full locale such as "de-DE" to a language file name such as "de"; a locale not in
      // the table is tried unchanged.
      localeCode = mapLocale(System.getProperty("microedition.locale"));
      loadLanguage(localeCode);
      // No language file for the device locale falls back to English; if that is missing too the
      // MIDlet ends itself, since getString cannot work without langData.
      if(langData == null) {
    	  localeCode = "en";
          loadLanguage(localeCode);
          if(langData == null) {
        	  destroyApp(true);
          }
      }
      PicUpTimer t = new PicUpTimer(this);      
      t.start();
	  screenState = -1;
      backStack = new Vector();
      listSelections = new Vector();
      formValues = new String[10];
      try {
          logoImage = Image.createImage("/images/logo.png");
    	  hgLogoImage = Image.createImage("/images/hglogo.png");   	  
      } catch (Exception e) {}
      try {    	  
          splashImage = Image.createImage("/images/splash.png");
      } catch (Exception e) {}
      // Record 1 holds three flags; when the store or record is missing all three default to true.
      optionFlags = loadFlags(1,3);
      if (optionFlags != null && optionFlags[0])
    	  Light.setLightOn();
      // One page of fifteen thumbnails; pageStamps and pageNames are sized to match so the three
      // arrays share their indexes.
      pageImages = new Image[15];
      pageStamps = new int[pageImages.length];
      pageNames = new String[pageImages.length];
      for (int i = 0; i < pageImages.length; i++) {
    	  pageStamps[i] = -1;
    	  pageNames[i] = "";
      }
      initState();
    }    
    /**
     * Resets navigation and transfer state and creates a fresh upload client; waitText comes from
     * getString, so this must run after loadLanguage.
     */
    private void initState()
    {
        redrawPending = false;
        repaintPending = false;
        movingForward = true;
        blinkOn = true;
        multiSelect = false;
        pageCol = 0;
        cursorCol = 0;
        pageRow = 0;
        loadedRow = -1;
        loadedIndex = -1;
        maxPageRow = 0;
        maxCursorRow = 0;
        cursorRow = 0;
        waitText = PicUp.getString(0x3A);
        busy = false;
        client = new PicUploadClient(this);
        busySeconds = 0;
        // Seven address parts in the order of the address form for screen 0x35: six text fields
        // followed by the country.
        addressFields = new String[7];
        for(int i = 0; i < addressFields.length; i++)
            addressFields[i] = "";
    }     
  /**
   * Only a first start (screenState -1) opens the logo screen 0x06; a resume after pauseApp keeps
   * the current screen.
   */
  protected void startApp() {
    String key = ((MIDlet)this).getAppProperty("MIDlet-Vendor")+((MIDlet)this).getAppProperty("MIDlet-Name");
    int midletSignatureSum = key.hashCode();
    if (screenState==-1) switchScreen(0x06);
  }
  protected void pauseApp() {
    }
  protected void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
  /**
   * Ignores commands from a displayable that is no longer current, such as a screen just replaced.
   * Implicit-list selection is translated through listIndexes; other commands carry their code in
   * the priority, masked to 14 bits so the 0x0400 and 0x0800 flags survive.
   */
  public void commandAction(Command cmd,Displayable d) {
    if (d!=currentDisplay) return;
    if (cmd==List.SELECT_COMMAND) {
      handleCommand(((Integer)listIndexes.elementAt(currentList.getSelectedIndex())).intValue()&0x3FFF,false);
    } else {
      handleCommand(cmd.getPriority()&0x3FFF,cmd.getCommandType()==Command.BACK);
    }
  }
  /**
   * Linear search by the screen id stored from bit 8 up; returns the vector position or -1.
   */
  private int findListSelection(int screen) {
    for (int i=0;i<listSelections.size();i++)
      if ((((Integer)listSelections.elementAt(i)).intValue()>>>8)==screen)
        return i;
    return -1;
  }
  /**
   * Updates the entry for the screen in place or appends one; example: screen 0x10 with slot 3
   * stores 0x1003.
   */
  private void setListSelection(int screen,int slot) {
    int    value = slot|(screen<<8);
    int    index = findListSelection(screen);
    if (index==-1) listSelections.addElement(new Integer(value));
    else listSelections.setElementAt(new Integer(value),index);
  }
  /**
   * Returns 0 when nothing was saved for the screen, so a list opens on its first entry.
   */
  private int getListSelection(int screen) {
    int    index = findListSelection(screen);
    if (index==-1) return 0;
    return ((Integer)listSelections.elementAt(index)).intValue()&0xFF;
  }
  public void pushScreen(int screen) {
    backStack.addElement(new Integer(screen));
  }
  /**
   * Precondition: the stack is not empty, otherwise Vector.lastElement throws
   * NoSuchElementException.
   */
  private int popScreen() {
    int    r = ((Integer)backStack.lastElement()).intValue();
    backStack.removeElementAt(backStack.size()-1);
    return r;
  }
  /**
   * Does not change screens on the caller's thread: it records targetScreen and starts a
   * PicUpStarter thread, so code after the call still runs while the old screen is current.
   */
  public void switchScreen(int newScreen) {
	  targetScreen = newScreen;
	    PicUpStarter starter = new PicUpStarter(this);
	    starter.start();
  }
  /**
   * Builds the displayable for one screen id from screenTable, which holds pairs of words (rec1,
   * rec2). Every pair whose rec2 low 10 bits equal the id is applied in table order: kinds 0, 1, 2
   * and 6 create a canvas, form, list or alert, and kinds 3, 4 and 5 add commands, text fields, or
   * strings and list entries to what was created, so a screen's records must start with a creating
   * one. Sets screenSpec, currentForm or currentList as side effects.
   */
  private Displayable buildScreen(int screen) {
    Displayable d = null;
    for (int i=0;i<screenTable.length;i+=2) {
      int rec1 = screenTable[i];
      int rec2 = screenTable[i+1];
      if (screen==(rec2&0x3FF)) {
        // The record kind sits in the low nibble of rec1; the remaining bits are kind-specific
        // fields, most often a string index in bits 4-13.
        switch (rec1&0x0F) {
	          case 0: {
	        	  // The canvas gets rec1 from bit 14 up, plus a code built like a command code:
	        	  // the flag bits 10-13 of rec2 joined with the 10-bit field in rec1 bits 4-13.
	        	  d = new PicUpCanvas(this,
	        			              rec1>>>14,
	        			              (rec2&0x3C00)|((rec1>>4)&0x3FF));
	        	  d.setCommandListener(this);
	              screenSpec = rec1;
        		  break;
        	  }
          case 1: {
            // Title string index from rec1 bits 4-13; formIndexes starts empty for the text fields
            // that follow.
            currentForm = new Form(PicUp.getString((rec1>>4)&0x3FF));
            d = currentForm;
            d.setCommandListener(this);
            formIndexes = new Vector();
            screenSpec = rec1;
            break;
          }
          case 2: {
            int t = 0;
            // List type from rec1 bits 4-7: 1 implicit, 2 exclusive, 3 multiple, and any other
            // value passes type 0. The title index then comes from bit 8 up, masked to 10 bits.
            switch ((rec1>>4)&0x0F) {
              case 0x01: {
                t = List.IMPLICIT;
                break;
              }
              case 0x02: {
                t = List.EXCLUSIVE;
                break;
              }
              case 0x03: {
                t = List.MULTIPLE;
                break;
              }
              default: {
                t = 0;
                break;
              }
            }
            currentList = new List(PicUp.getString((rec1>>8)&0x3FF),t);
            listIndexes = new Vector();
            d = currentList;
            d.setCommandListener(this);
            screenSpec = rec1;
            break;
          }
          case 3: {
            int type;
            int priority;
            // Bit 24 of rec1 marks a back command, which commandAction reports to handleCommand
            // with back set.
            type = ((rec1>>24)&0x01)==0x01?
            		Command.BACK:Command.SCREEN;
            // The priority doubles as the command code: rec1 from bit 25 up moves to bit 13, rec2
            // bits 10-13 supply the flags and rec1 bits 14-23 the target. For example, with the
            // top bits of rec1 zero, target 0x0D and flag 0x0400 give priority 0x040D, which
            // handleCommand treats as push the current screen and switch to 0x0D.
            priority = (rec1>>>25)<<13|
                       (rec2&0x3C00)|
                       ((rec1>>14)&0x3FF);
            d.addCommand(new Command(PicUp.getString((rec1>>4)&0x3FF),type,priority));
            break;
          }
          case 4: {
            int     t = 0;
            // Constraint from rec1 bits 22 and up: 0 any, 1 e-mail, 2 numeric, 3 password, 4 phone
            // number, 5 URL; other values leave 0.
            switch (rec1>>>22) {
              case 0x00: {
                t = TextField.ANY;
                break;
              }
              case 0x01: {
                t = TextField.EMAILADDR;
                break;
              }
              case 0x02: {
                t = TextField.NUMERIC;
                break;
              }
              case 0x03: {
                t = TextField.PASSWORD;
                break;
              }
              case 0x04: {
                t = TextField.PHONENUMBER;
                break;
              }
              case 0x05: {
                t = TextField.URL;
                break;
              }
            }
            // Records the field's form position and its formValues slot (rec2 from bit 10 up)
            // before appending, so currentForm.size() is exactly the new item's index.
            formIndexes.addElement(new Integer(currentForm.size()|((rec2>>>10)<<8)));
            // Label from rec1 bits 4-13, initial text from the slot and maximum length from bits
            // 14-21.
            currentForm.append(new TextField(PicUp.getString((rec1>>4)&0x3FF),formValues[rec2>>>10],(rec1>>14)&0xFF,t));
            break;
          }
          case 5: {
            // A string goes into the form being built, or else becomes a list entry whose
            // selection code, rec1 bits 14-23 plus the rec2 flags, is kept in listIndexes.
            if (currentForm!=null)
              currentForm.append(PicUp.getString((rec1>>4)&0x3FF));
            else if (currentList!=null) {
              currentList.append(PicUp.getString((rec1>>4)&0x3FF),null);
              listIndexes.addElement(new Integer((((rec1>>14)&0x3FF)|rec2&0x3C00)));
            }
            break;
          }
          case 6: {
            Alert a = new Alert(PicUp.getString((rec1>>4)&0x3FF));
            // Screen 0x00 shows the about text, screen 0x0F shows errorMessage when set or a
            // generic text otherwise, and other alerts take their message index from rec1 bits
            // 14-23.
            if (screen==0x00) {
              a.setString(
            		  	PicUp.getString(1)+"\n"+"00.08"+" "+
            		  	"LG3"
            		  	);
            } else if (screen==0x0F) {
              if (errorMessage!=null)
                a.setString(errorMessage);
              else
                a.setString(PicUp.getString(0x2D));
            } else {
              a.setString(PicUp.getString((rec1>>14)&0x3FF));
            }
            // rec1 from bit 24 up gives the timeout in steps of 50 ms, and 0 keeps the alert up
            // until dismissed; example: a value of 40 gives 2000 ms.
            int timeout = (rec1>>>24)*50;
            a.setTimeout(timeout==0?Alert.FOREVER:timeout);
            d = a;
            break;
          }
        }
      }
    }
    // restore the last selection of implicit lists
    if ((d instanceof List)&&(((screenSpec>>4)&0x0F)==1)) {
      // The saved index is clamped to the last entry; for an empty list that gives -1,
      // setSelectedIndex throws and the exception is ignored.
      int c = getListSelection(screen);
      if (c>=currentList.size()) c = currentList.size()-1;
      try {
        currentList.setSelectedIndex(c,true);
      } catch (Exception ex) {
      }
    }
    return d;
  }
  /**
   * Shows a screen without leaveScreen or enterScreen, so screenState, nextState and
   * currentDisplay keep describing the previous screen, and commandAction ignores this screen's
   * commands because it is not currentDisplay.
   */
  private void showScreen(int screen) {
	  Displayable d = buildScreen(screen);
      Display.getDisplay(this).setCurrent(d);
  }
  // appends the message matching the failed request and its result to the error form
  private void appendFooter(Displayable d) {
    // errorState holds the role code of the failed request: 1 login, 2 upload, 3 directory list, 4
    // directory refresh, 5 thumbnails or item download, 7 delete, 8 add to cart, 9 cart, 13 order
    // status, 16 update cart, 18 send address. resultCode 2 selects a role-specific text, for some
    // roles 3 or 10 select another, and everything else falls back to the generic message.
    switch (errorState) {
      case 1: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x28));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      case 2: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x64));
        else if (resultCode==3)
          ((Form)d).append(PicUp.getString(0x65));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      case 3: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x19));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      case 4: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x0E));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      case 5: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x42));
        else if (resultCode==10)
          ((Form)d).append(PicUp.getString(0x41));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      // Role 6 shows the same text whatever the result code.
      case 6: {
        ((Form)d).append(PicUp.getString(0x5F));
        break;
      }
      case 7: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x13));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      case 8: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x02));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
	  case 9: {
	    if (resultCode==2)
	      ((Form)d).append(PicUp.getString(0x58));
	    else
	   ((Form)d).append(PicUp.getString(0x61));
	      break;
	    }
      case 13: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x1F));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      
      case 16: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x42));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      
      case 18: {
        if (resultCode==2)
          ((Form)d).append(PicUp.getString(0x48));
        else
          ((Form)d).append(PicUp.getString(0x61));
        break;
      }
      default: {
        ((Form)d).append(PicUp.getString(0x61));
        break;
      }
    }    
  }
  /**
   * Builds the display for screenState and prepares it in two passes: the first switch fills
   * content that needs only the built form or list, the second starts background work or swaps in
   * another screen. Screens with background work set nextState to their first step so the next
   * tick starts it. When a check fails, an alert is shown over a fallback screen whose id replaces
   * screenState without leaveScreen running.
   */
  private void enterScreen() {
    String  t;
    int     i;

    Displayable d = buildScreen(screenState);
    Alert a = null;
    busySeconds = 0;
    switch (screenState) {
      case 0x00: {
          ((Form)d).delete(0);
          StringBuffer versionBuffer = new StringBuffer((PicUp.getString(0x01)));
          // Each placeholder is three characters long, so deleting three times at the found
          // position removes it before the replacement is inserted at the same place.
          int p=versionBuffer.toString().indexOf("%1%");
          if ((p)!=-1) {
            versionBuffer.deleteCharAt(p);
            versionBuffer.deleteCharAt(p);
            versionBuffer.deleteCharAt(p);
            versionBuffer.insert(p,getAppProperty("MIDlet-Version")+" "+"LG3");
          }
          p=versionBuffer.toString().indexOf("%2%");
          if ((p)!=-1) {
            versionBuffer.deleteCharAt(p);
            versionBuffer.deleteCharAt(p);
            versionBuffer.deleteCharAt(p);
            versionBuffer.insert(p,"20"+"06"+" - "+"01"+" - "+"30");
          }
          ((Form)d).append(versionBuffer.toString());
          break;
        }
      case 0x03: {
        redrawPending = false;
        repaintPending = false;
        // Entering screen 0x03 drops cached thumbnails so the grid reloads when it is opened
        // again.
        clearPageCache();
        break;
      }
      case 0x04: {
        listScanned = false;
        redrawPending = false;
        repaintPending = false;
        break;
      }
      case 0x05: {
        // Shows the persisted options as the checked state of the options list; handleCommand case
        // 0x32 reads them back.
        currentList.setSelectedFlags(optionFlags);
        break;
      }
      case 0x06: {
    	  // Each splash image is handed to currentImage once and its own field cleared, so a
    	  // second visit to that screen finds no image and paint draws only the background and the
    	  // corner triangle.
    	  currentImage = logoImage;
    	  logoImage = null;
          redrawPending = true;
          repaintPending = true;
        break;
      }
      case 0x07: {
    	  currentImage = hgLogoImage;
    	  hgLogoImage = null;
          redrawPending = true;
          repaintPending = true;
        break;
      }
      case 0x08: {
        try {
          currentImage = splashImage;
          splashImage = null;
        } catch (Exception e) {}
        redrawPending = true;
        repaintPending = true;
        break;
      }
      // The error form gets the role-specific message, and nextState 0 keeps tick idle.
      case 0x0E: {
        nextState = 0x00;
        appendFooter(d);
        break;
      }
      // Confirmation form for screens 0x11, 0x14 and 0x15 showing file names and total size. In
      // multi mode it sums fileSize over the selected paths; an exception stops the sum but the
      // form still shows what was gathered. Example: two files of 1000 and 2500 bytes show 3500.
      case 0x11:
      case 0x14:
      case 0x15: {
    	if(optionFlags[1]){
    		try{
    			StringBuffer files = new StringBuffer();
	    		int delSize = 0;
	    		FileConnection pictureConn = null;
				try {
					try {
						for (i = 0; i < selectedPaths.length; i++){                		
							files.append(getFileName(selectedPaths[i]));
		            		files.append('\n');
				            pictureConn = (FileConnection)Connector.open(selectedPaths[i], Connector.READ);
				    		delSize+=pictureConn.fileSize();
				    		pictureConn.close();
						}
					} finally {
						if (pictureConn != null) pictureConn.close();
					}
			    }catch (Exception e) {}
				currentForm.append(PicUp.getString(0x29)+"\n"+files.toString()+"\n"+PicUp.getString(0x5A)+" "+delSize+" "+PicUp.getString(8));
    		}catch(Exception e){}
    	}else{
    		// Single mode shows one file, picturePaths[pictureIndex]; if opening it fails nothing
    		// is appended.
    		FileConnection  picConn = null;
    		try {
    			String path = picturePaths[pictureIndex];
	            try {
	            	picConn = (FileConnection)Connector.open(path);
		    		currentForm.append(PicUp.getString(0x29)+"\n"+getFileName(path)+"\n"+PicUp.getString(0x5A)+" "+picConn.fileSize()+" "+PicUp.getString(8));
	            } catch (Exception e) {}
            } finally {
                try {
                      picConn.close();
                } catch (Exception e) {}
            }  
    	}
    	break;
      }
      case 0x2B: {
    	redrawPending = false;
      	repaintPending = false;  
      	// Product order form: the picture at cursorCol of the album page, an exclusive choice of
      	// products with prices and a quantity field starting at "1" with up to 4 digits;
      	// leaveScreen copies the choices into formValues[0] and [1].
      	currentForm.append(pageImages[cursorCol]);
      	ChoiceGroup products = new ChoiceGroup(PicUp.getString(0x3D), ChoiceGroup.EXCLUSIVE);
      	for(i = 0; i < priceInfos.length; i++)
      		products.append(priceInfos[i].product+"("+priceInfos[i].price+")", null);
      	currentForm.append(products);
      	TextField count = new TextField(PicUp.getString(0x04), "1", 4, TextField.NUMERIC);
      	currentForm.append(count);
      	break;
      }
      case 0x2D: {
    	redrawPending = false;
    	repaintPending = false;
    	currentForm.append(PicUp.getString(0x60)+" "+orderName);
    	for(i = 0; i < cartContents.length; i++){
    		// One hyperlink item per cart line; its two item commands carry codes 0x24 (edit,
    		// screen 0x2E) and 0x28 (remove, screen 0x30), handled by commandAction(Command,
    		// Item).
    		Item it = new StringItem(null, PicUp.getString(0x3D)+" "+cartContents[i].product+"\n"+PicUp.getString(0x04)+" "+cartContents[i].count+"\n"+PicUp.getString(0x0F)+" "+cartContents[i].price, Item.HYPERLINK);
    		it.addCommand(new Command(PicUp.getString(0xA), Command.ITEM, 0x24));
      		it.addCommand(new Command(PicUp.getString(0x3F), Command.ITEM, 0x28));
      		it.setItemCommandListener(this);
    		currentForm.append(it);
    	}
      	break;
      }
      case 0x2E: {
      	redrawPending = false;
      	repaintPending = false;
      	i = 0;
      	// Finds the album slot of the cart line being edited by comparing the trimmed text after
      	// '=' in each pictureId with the cart id; if nothing matches, i ends at
      	// dirContents.length, and the picture is appended only when i is below 15.
      	for(int j = 0; j < dirContents.length; j++) {
      		String id = dirContents[j].pictureId.substring(dirContents[j].pictureId.indexOf('=')+1).trim();
      		if(id.compareTo(cartContents[itemIndex].id) == 0)
      			break;
      		i++;
      	}
      	if(i < pageImages.length)
      		currentForm.append(pageImages[i]);
      	ChoiceGroup prod = new ChoiceGroup(PicUp.getString(0x3D), ChoiceGroup.EXCLUSIVE);
      	for(i = 0; i < priceInfos.length; i++)
      		prod.append(priceInfos[i].product+"("+priceInfos[i].price+")", null);
        String count = "1";
      	// Preselects the product named in the cart line and prefills its quantity; without a valid
      	// itemIndex the first product and quantity "1" remain.
      	if (cartContents != null && itemIndex >= 0 && itemIndex < cartContents.length && cartContents[itemIndex] != null) {
  	  		for (i = 0; i < prod.size(); i++) {
			 	if(i < priceInfos.length && priceInfos[i] != null && 
			 		priceInfos[i].product.compareTo(cartContents[itemIndex].product) == 0) {
			   		prod.setSelectedIndex(i, true);
			 		break;
			 	}
			}
  			count = cartContents[itemIndex].count;
      	}
      	currentForm.append(prod);
      	TextField cnt = new TextField(PicUp.getString(0x04), count, 4, TextField.NUMERIC);
      	currentForm.append(cnt);
      	break;
      } 
      case 0x35: {
          redrawPending = false;
          repaintPending = false;
          // Field order must match handleCommand case 0x29, which reads items 0 to 5 as text
          // fields and item 6 as the country choice; field 4 is numeric, the others
          // non-predictive, all up to 100 characters.
          for(i = 0; i < addressFields.length; i++){
              Item it = null;
              switch(i) {
              case(0):
                  t = PicUp.getString(0x29);
                  it = new TextField(t, addressFields[i], 100, TextField.NON_PREDICTIVE);
                  break;
              case(1):
                  t = PicUp.getString(0x5E);
                  it = new TextField(t, addressFields[i], 100, TextField.NON_PREDICTIVE);
                  break;
              case(2):
                  t = PicUp.getString(0x5C);
                  it = new TextField(t, addressFields[i], 100, TextField.NON_PREDICTIVE);
                  break;
              case(3):
                  t = PicUp.getString(0x0D);
                  it = new TextField(t, addressFields[i], 100, TextField.NON_PREDICTIVE);
                  break;
              case(4):
                  t = PicUp.getString(0x3B);
                  it = new TextField(t, addressFields[i], 100, TextField.NUMERIC);
                  break;
              case(5):
                  t = PicUp.getString(0x0C);
                  it = new TextField(t, addressFields[i], 100, TextField.NON_PREDICTIVE);
                  break;
              case(6):
                  t = PicUp.getString(0x10);
                  it = new ChoiceGroup(t, ChoiceGroup.POPUP, countryNames, null);
                  break;
              }
              currentForm.append(it);
          }
          break;
      }
    }
    // Set before the second pass so work started there, which paints through currentDisplay, finds
    // the new canvas.
    currentDisplay = d;
    switch (screenState) {
      case 0x09: {
        // Thumbnail grid: cached slots are dropped unless pagesReady says they belong to the
        // current page, the picture list is loaded, nextState is set to 0x11, and the work thread
        // starts only when it is not already pending.
        if (!pagesReady) clearPageCache();
        loadPictureList();
        if (picturePaths!=null&&picturePaths.length>0) {
       		nextState = 0x11;
	        if ((!redrawPending)&&(!repaintPending)) {
	          redrawPending = true;
	          repaintPending = true;
	          ((PicUpCanvas)d).startThread();
	        }
        } else {
          a = new Alert(PicUp.getString(0x05),
                        PicUp.getString(0x2B),
                        null,
                        AlertType.INFO);
          // No pictures: the empty-folder alert is shown over screen 0x03, which replaces
          // screenState directly.
          screenState = 0x03;
          d = buildScreen(screenState);              
        }
        break;
      }
      case 0x0A: {
        // Album: slots holding local thumbnails are cleared first because both share pageImages.
        // The command priorities map through handleCommand: 0x03 opens the item view 0x0D, 0x06
        // shows item info, 0x07 goes to 0x21, 0x20 to 0x2A, 0x23 to 0x2C, and back (0x14) to 0x03.
        if (pagesReady) clearPageCache();
        d.addCommand(new Command(PicUp.getString(0x1D),Command.SCREEN,0x03));
        d.addCommand(new Command(PicUp.getString(0x18),Command.SCREEN,0x06));
        d.addCommand(new Command(PicUp.getString(0x12),Command.SCREEN,0x07));
        d.addCommand(new Command(PicUp.getString(0x03),Command.SCREEN,0x20));
        d.addCommand(new Command(PicUp.getString(0x57),Command.SCREEN,0x23));
        t = PicUp.getString(0x07);
        if (d instanceof PicUpCanvas)
          t = PicUp.getStringOrFlag(0x07, true);
        d.addCommand(new Command(t,Command.BACK,0x14));
        ensureLoaded(d);
        // Step 0x0B lets updateStateAlbum decide whether the album thumbnails need loading.
        nextState = 0x0B;
        break;
        }
      case 0x0B: {
        // Upload starts at step 0x01 when there is something to send; in multi mode with nothing
        // selected, the list screen 0x10 is rebuilt with every picture instead, each entry mapped
        // to code 5.
        if ((selectedPaths!=null&&selectedPaths.length>0)||!optionFlags[1]) {
            redrawPending = true;
            repaintPending = true;
            ((PicUpCanvas)d).startThread();
          nextState = 0x01;
        } else {
          a = new Alert(PicUp.getString(0x05),
                        PicUp.getString(0x2F),
                        null,
                        AlertType.INFO);
          screenState = 0x10;
          d = buildScreen(screenState);              
          for (i = 0; i < picturePaths.length; i++) {
            ((List)d).append(getFileName(picturePaths[i]), null);
            listIndexes.addElement(new Integer(5));
          }
        }  
        break;
      }
      case 0x0C: {
        loadPictureList();
        // Preview screen: starts at step 0x14 when pictures exist, else falls back to 0x03 with
        // the empty-folder alert.
        if (picturePaths != null && picturePaths.length > 0) {
          redrawPending = true;
          repaintPending = true;
          nextState = 0x14;
          ((PicUpCanvas)d).startThread();
        } else {
          a = new Alert(PicUp.getString(0x05),
                        PicUp.getString(0x2B),
                        null,
                        AlertType.INFO);
          screenState = 0x03;
          d = buildScreen(screenState);
        }
        break;
      }
      case 0x0D: {
    	// Album item view: step 0x0E checks whether the selected item must be downloaded. Its
    	// command codes lead to info (0x06), delete (0x1C, screen 0x22), save (0x2E, screen 0x38),
    	// products (0x20) and cart (0x23), and back (0x16) returns to the album.
    	nextState = 0x0E;
        redrawPending = true;
        repaintPending = true;
        t = PicUp.getString(0x07);
        if (d instanceof PicUpCanvas)
          t = PicUp.getStringOrFlag(0x07, true);
        d.addCommand(new Command(PicUp.getString(0x18),Command.SCREEN,0x06));
        d.addCommand(new Command(PicUp.getString(0x12),Command.SCREEN,0x1C));
        d.addCommand(new Command(PicUp.getString(0x43),Command.SCREEN,0x2E));
        d.addCommand(new Command(PicUp.getString(0x03),Command.SCREEN,0x20));
        d.addCommand(new Command(PicUp.getString(0x57),Command.SCREEN,0x23));
        d.addCommand(new Command(t,Command.BACK,0x16));
        ((PicUpCanvas)d).startThread();
        break;
        }
      case 0x10: {		  
        // List of all pictures with a delete command; every entry maps to code 5. Earlier
        // checkmarks are restored only when selectedFlags has exactly one flag per entry, so a
        // changed folder starts unchecked.
        d.addCommand(new Command(PicUp.getString(0x12),Command.SCREEN,0x1B));
        loadPictureList();
        if (picturePaths != null && picturePaths.length > 0) {
          for (i = 0; i < picturePaths.length; i++) {
            ((List)d).append(getFileName(picturePaths[i]), null);
            listIndexes.addElement(new Integer(5));
          }
          if (selectedFlags != null && selectedFlags.length == currentList.size()) {
            ((List)d).setSelectedFlags(selectedFlags);
          }
        } else {
          a = new Alert(PicUp.getString(0x05),
                        PicUp.getString(0x2B),
                        null,
                        AlertType.INFO);
          screenState = 0x03;
          d = buildScreen(screenState);
        }
        break;
      }
      case 0x12: {
        redrawPending = true;
        repaintPending = true;
        // Server delete starts at step 0x17.
        nextState = 0x17;
        ((PicUpCanvas)d).startThread();
        break;
      }
      // Each shop screen enters its state machine at its own first step, which the matching
      // updateState method turns into the login step 0x02.
      case 0x29: {
      	busy = true;
      	nextState = 0x20;
          ensureLoaded(d);
          break;
      }
      case 0x2A: {
      	busy = true;
      	nextState = 0x24;
          ensureLoaded(d);
          break;
      }
      case 0x2C: {
      	busy = true;
      	nextState = 0x27;
          ensureLoaded(d);
          break;
      }
      case 0x2F: {
      	busy = true;
      	nextState = 0x2A;
          ensureLoaded(d);
          break;
      } 
      case 0x31: {
      	busy = true;
      	nextState = 0x2D;
          ensureLoaded(d);
          break;
      }
      case 0x32: {
      	busy = true;
      	nextState = 0x30;
          ensureLoaded(d);
          break;
      }
      case 0x34: {
      	busy = true;
      	nextState = 0x33;
          ensureLoaded(d);
          break;
      }
      case 0x39: {
      	busy = true;
      	nextState = 0x36;
          ensureLoaded(d);
          break;
      }
	  case 0x64: {
	  	System.out.println("onEnter STATE_LOAD");
	    repaintPending = true;
	    redrawPending = true;
	    ((PicUpCanvas)d).startThread();
	    break;
	    
	  }
    }
    // An alert covers the screen only until dismissed, after which the display shows
    // currentDisplay.
    if (d!=null) {
      currentDisplay = d;
      if      (a==null) Display.getDisplay(this).setCurrent(currentDisplay);
      else Display.getDisplay(this).setCurrent(a,currentDisplay);
      return;
    }
  }
  /**
   * Static wrappers giving helper classes access to private methods and fields of this MIDlet.
   */
  static void prepareScreen(PicUp p) {
    p.leaveScreen();
  }
  static void finishScreen(PicUp p) {
    p.enterScreen();
  }
  static int currentPage(PicUp p) {
    return p.pageRow;
  }
  static String[] getPageNames(PicUp p) {
    return p.pageNames;
  }
  static Image getErrorImage(PicUp p) {
    return p.errorImage;
  }
  static void setPagesReady(PicUp p, boolean ready) {
    p.pagesReady = ready;
  }
  /**
   * Undoes what enterScreen set up for screenState, then saves user input by screen kind: form
   * text fields go back to formValues, an implicit list's selection to listSelections, and
   * currentForm or currentList is dropped.
   */
  private void leaveScreen() {
                             
    switch (screenState) {
      case 0x06:
      case 0x07:
      case 0x08: {
        redrawPending = false;
        repaintPending = false;
        currentImage = null;
        break;
      }
      case 0x09: {
        redrawPending = false;
        repaintPending = false;
        busy = false;
        progressDone = 0;
        progressTotal = 0;
        break;
      }
      case 0x0A: 
      case 0x0C:
      case 0x0D:
      case 0x29:
      case 0x2A:
      case 0x2C:
      case 0x2F:
      case 0x31:
      case 0x32:
      case 0x34: {
        redrawPending = false;
        repaintPending = false;
        busy = false;
        progressDone = 0;
        progressTotal = 0;
        break;
      }
      case 0x0B: {
        redrawPending = false;
        repaintPending = false;
        busy = false;
        multiSelect = false;
        selectedPaths = null;
        selectedPos = 0;
        progressDone = 0;
        progressTotal = 0;
        break;

      }
      // Leaving the error screen clears the error and, through resetCursor, asks the album to
      // reload its thumbnails.
      case 0x0E: {
        errorMessage = null;
        resultCode = 0;
        errorState = 0x00;
        resetCursor = true;
        break;
      }
      // Keeps the checkmarks and the matching paths so returning to the list or continuing an
      // action sees the same selection.
      case 0x10: {
    	  selectedFlags = null;
    	  selectedFlags = new boolean[currentList.size()];
    	  currentList.getSelectedFlags(selectedFlags);
          selectedPaths = getSelectedPaths(currentList);
          break;
      }
      // After a server delete the cached thumbnails and the album cursor are reset to the first
      // item.
      case 0x12: {
        clearPageCache();
        movingForward = true;
        cursorCol = 0;
        cursorIndex = 0;
        cursorRow = 0;
        break;
      }
      // Reads the order form: the last text field gives the quantity in formValues[1] and the
      // selected product name goes to formValues[0].
      case 0x2B: 
      case 0x2E: {
    	  if(currentForm != null) {
    		  for(int k = 0; k < currentForm.size(); k++) {
    			  Item ite = currentForm.get(k);
    			  if(ite instanceof TextField)
    				  formValues[1] = ((TextField)ite).getString();
    			  else if (ite instanceof ChoiceGroup) {
    				  int index = ((ChoiceGroup)ite).getSelectedIndex();
    				  formValues[0] = priceInfos[index].product;
    			  }
    		  }
    	  }
        break;
      }
    }
    // Text fields of table-defined forms are written back through the packed formIndexes entries;
    // example: entry 0x0302 copies form item 2 into formValues[3].
    switch (screenSpec&0x0F) {
      case 1: {
        for (int i=0;i<formIndexes.size();i++) {
          int j = ((Integer)formIndexes.elementAt(i)).intValue();
          formValues[j>>8] = ((TextField)currentForm.get(j&0xFF)).getString();
        }
        formIndexes = null;
        currentForm = null;
        break;
      }
      case 2: {
        // Only implicit lists (type 1) remember their selection.
        if (((screenSpec>>4)&0x0F)==1)
          setListSelection(screenState,currentList.getSelectedIndex());
        currentList = null;
        listIndexes = null;
        break;
      }
    }
  }

  /**
   * Cart item commands: the low 10 bits of the priority select the action, and updateItemIndex
   * first finds which cart line the item belongs to.
   */
  public void commandAction(Command c,Item i) {
	    switch (c.getPriority()&0x3FF) {
	    case 0x24: {
	    	updateItemIndex(i);
	    	switchScreen(0x2E);
	    	break;
	    }
	    case 0x28: {
	    	updateItemIndex(i);
	    	switchScreen(0x30);
	    	break;
	    }
	    }
  }  
  /**
   * Decodes a 14-bit command code. Flag 0x0400 pushes the current screen and switches to the low
   * 10 bits, flag 0x0800 only shows that screen, back with code 0 returns to the last pushed
   * screen, and any other code runs an action from the switch. Example: 0x0409 pushes the current
   * screen and opens 0x09.
   */
  public void handleCommand(int command,boolean back) {
    int i;
    if ((command&0x0400)!=0) {
      pushScreen(screenState);
      switchScreen(command&0x3FF);
      return;
    }
    if ((command&0x0800)!=0) {
      showScreen(command&0x3FF);
      return;
    }
    if ((back)&&(command==0x00)) {
      setListSelection(screenState,0);
      // Clears the list-type bits of screenSpec so leaveScreen no longer treats this screen as an
      // implicit list and the selection just reset to 0 is kept.
      screenSpec = screenSpec&~(0x0F<<4);
      switchScreen(popScreen());
      return;
    }
    switch (command&0x3FF) {
      case 1: {
        destroyApp(true);
        break;
      }
      case 2: {
        switchScreen(0x0C);
        break;
      }
      case 3: {
        switchScreen(0x0D);
        break;
      }
      // Code 8 marks the upload as multi-select and forces a rescan, then falls through into code
      // 4 to collect the paths.
      case 8: {
    	  multiSelect = true;
    	  listScanned = false;
      }
      // From the list screen the checked entries are sent; elsewhere only the picture at
      // pictureIndex.
      case 4: {
          if (screenState == 0x10) {
            selectedPaths = getSelectedPaths((List)currentDisplay);              
          } else {
        	selectedPaths = new String[1]; 
            selectedPaths[0] = picturePaths[pictureIndex];
          }
          switchScreen(0x0B);
          break;
      }
      // Code 5 asks for confirmation: from the list it opens 0x11 only when something is checked,
      // from the grid 0x14, and otherwise 0x15.
      case 5: {
          if (screenState == 0x10) {
        	  selectedPaths = getSelectedPaths((List)currentDisplay);
        	  if (selectedPaths != null && selectedPaths.length > 0) {
        		  switchScreen(0x11);
        	  }
          } else {
              if (screenState == 0x09) switchScreen(0x14);
        	  else switchScreen(0x15);
          }
          break;
      }
      case 6: {
    	  // Item fields are shown from after their first '='; a value without '=' is shown whole,
    	  // because indexOf gives -1 and the substring starts at 0.
    	  String t = dirContents[cursorIndex].name;
    	  String t1 = dirContents[cursorIndex].size;
    	  showAlert(PicUp.getString(0x18), PicUp.getString(0x29)+" "+
    			  								t.substring(t.indexOf('=')+1)+"\n"+
    			  								PicUp.getString(0x5A)+" "+
    											t1.substring(t1.indexOf('=')+1)+" "+
    											PicUp.getString(8));
    	  break;
      }
      case 7: {
        redrawPending = false;
        repaintPending = false; 
        switchScreen(0x21);
        break;
      }
      // Deletes local files. In multi mode each selected path is tried, individual failures are
      // ignored, and the list is shown again. In single mode the cache is cleared, pictureIndex is
      // recomputed by clampPage and, after a short pause, the grid opens again and rescans because
      // listScanned was cleared.
      case 9: {
          listScanned = false;
    	  if(optionFlags[1]){
	          FileConnection picConn = null;
	          try {
	              for(i = 0; i < selectedPaths.length; i++){
            		  String path = selectedPaths[i];
            		  try {
                		  picConn = (FileConnection)Connector.open(path, Connector.READ_WRITE);
                		  picConn.delete();
	                  } catch (Exception e) {}
	                  try { picConn.close(); } catch (Exception e) {}
	              }
	          } finally {
	              try {
	              	if (picConn != null) picConn.close();
	              } catch (Exception e) {}
	          }	      		 
	          switchScreen(0x10);
    	  }else{
  	          redrawPending = false;
  	          repaintPending = false;
  	          FileConnection picConn = null;
  	          try {
  	            String path = selectedPaths[0];
  	            try {
  	            	picConn = (FileConnection)Connector.open(path, Connector.WRITE);
  	            	picConn.delete();
  	            } catch (Exception e) {}
  	          } finally {
  	            try {
                  if (picConn != null) picConn.close();
  	            } catch (Exception e) {}
                  clearPageCache();
  	          }
  	        if(pictureIndex > 0) {
  	            clampPage();
  	        }
  	            try {
  	              Thread.sleep(100);
  	            } catch (Exception e){}
  	          switchScreen(0x09);
    	  }
          break;
      }
      // Checks every list entry.
      case 10: {
          selectedFlags = new boolean[currentList.size()];
          for (i = 0; i < selectedFlags.length; i++)
              selectedFlags[i] = true;
          currentList.setSelectedFlags(selectedFlags);
          break;
      }
      // Inverts every checkmark of the list.
      case 11: {
          selectedFlags = new boolean[currentList.size()];          
          currentList.getSelectedFlags(selectedFlags);
          for (i = 0; i < selectedFlags.length; i++)
              selectedFlags[i] = !selectedFlags[i];              
          currentList.setSelectedFlags(selectedFlags);
          break;
      }
      // Builds a save name from the album item's name: the text after '=', cut at its first '.',
      // plus ".jpg"; for example "x=beach.png" becomes "beach.jpg". The name must contain a '.';
      // the result is offered in screen 0x13 through formValues[2].
      case 12: {
    	  formValues[2] = dirContents[cursorIndex].name.substring(dirContents[cursorIndex].name.indexOf('=')+1);
    	  StringBuffer stb = new StringBuffer(formValues[2].substring(0, formValues[2].indexOf('.')));
    	  stb.append(".jpg");
    	  formValues[2] = new String(stb);
    	  switchScreen(0x13);
    	  break;
      }
      case 13: {
    	  
          // Saves the downloaded picture under the name typed in form item 0. Free space of the
          // pictures folder and whether the file exists are read first; if those checks throw,
          // free space stays 0 and the out-of-space alert is shown.
          TextField p = (TextField)currentForm.get(0x00);
          String fileName = p.getString();
          long	fileSize = 0;
          boolean fileExists = false; 
          FileConnection  picConn = null;

          try {
              String path = "file:///"+getPicturesPath(0);
              try {
            	picConn = (FileConnection)Connector.open(path, Connector.READ);
	    		fileSize = picConn.availableSize();
	    		picConn.close();
                picConn = (FileConnection)Connector.open("file:///"+getPicturesPath(0) + "/" +fileName, Connector.READ);
	    		fileExists = picConn.exists();
	    		picConn.close();
              } catch (Exception e) {}
          } finally {
              try {
                if (picConn != null) picConn.close();                
              } catch (Exception e) {}
          }        	  
          
		  // Free space must be strictly larger than the data, and an existing file is not
		  // overwritten.
		  if(fileSize <= client.data.length) {
			  showAlert(PicUp.getString(0x05), PicUp.getString(0x2E));
		  }else if(fileExists) {
			  showAlert(PicUp.getString(0x05), PicUp.getString(0x1C));			  
		  }else{
	          OutputStream imgStream = null;
	          boolean saved = false;
	          try {
	              String path = "file:///"+getPicturesPath(0)+"/"+fileName;
	              try {
	            	picConn = (FileConnection)Connector.open(path, Connector.WRITE);	            
		            picConn.create();
	            	imgStream = picConn.openOutputStream();
		            imgStream.write(client.data, 0, client.data.length);	            	
		            saved = true;
	              } catch (Exception e) {}
	          } finally {
	              try {
	                if (imgStream != null) imgStream.close();
	                if (picConn != null) picConn.close();
	              } catch (Exception e) {}
	            // Only a completed write returns to the item view; any failure shows the
	            // save-error alert.
	            if (saved) switchScreen(0x0D);
	            else showAlert(PicUp.getString(0x05), PicUp.getString(0x1A));
	          }
	      }
          break;
      }
      // Opens the preview for the first checked entry and does nothing when none is checked.
      // Example: 31 pictures with entry 17 first checked give maxPageRow 2 and pageRow 1.
      case 14: {
          selectedFlags = new boolean[currentList.size()];
          currentList.getSelectedFlags(selectedFlags);
          boolean noneSelected = true;
          for (i = 0; i < selectedFlags.length; i++)
            if (selectedFlags[i]) {
              noneSelected = false;
              pictureIndex = i;
              break;
            }
          if (noneSelected) break;
          maxPageRow = (picturePaths.length-1)/15;
          pageRow = pictureIndex/15;        
          switchScreen(0x0C);
          break;
      }
      // Returns to the list or the grid depending on the multi-mode flag.
      case 15: {
		  if(optionFlags[1]){
            	  switchScreen(0x10);
		  }else{
			  switchScreen(0x09);
		  }
		  break;
      }
      case 0x14: {
          switchScreen(0x03);
        break;
      }
      case 0x15: {
          switchScreen(0x09);
        break;
      }
      case 0x16: {
          switchScreen(0x0A);
        break;
      }
      case 23: {
    	  switchScreen(0x10);
    	  break;
      }
      // Delete request: in single mode the grid position gives the path, and the confirmation
      // screen is 0x1F from the grid and 0x20 from elsewhere.
      case 0x1B: {
		  if(optionFlags[1]){
	          if(screenState == 0x09){
	        	  selectedPaths = new String[1]; 
	              selectedPaths[0] = picturePaths[pictureIndex];              
	          }else if(screenState == 0x10){
	        	  selectedPaths = getSelectedPaths((List)currentDisplay);
	              switchScreen(0x1E);
	          }
		  }else{
        	  selectedPaths = new String[1]; 
			  selectedPaths[0] = picturePaths[pageCol+pageRow*15];
			  if(screenState == 0x09)
				  switchScreen(0x1F);
			  else
				  switchScreen(0x20);
		  }
        break;
      }
      case 0x1C: {
        redrawPending = false;
        repaintPending = false;
        switchScreen(0x22);
        break;
      }
      case 0x20: {
        switchScreen(0x2A);
        break;
      }
      case 0x21: {
        switchScreen(0x0A);
        break;
      }
      case 0x23: {
        switchScreen(0x2C);
        break;
      }
      case 0x25: {
        switchScreen(0x31);
        break;
      }
      case 0x26: {
        switchScreen(0x34);
        break;
      }
      // Copies the address form back in the order enterScreen built it; the country is stored by
      // name from countryNames.
      case 0x29: {
        addressFields[0] = ((TextField)currentForm.get(0x00)).getString();
        addressFields[1] = ((TextField)currentForm.get(0x01)).getString();
        addressFields[2] = ((TextField)currentForm.get(0x02)).getString();
        addressFields[3] = ((TextField)currentForm.get(0x03)).getString();
        addressFields[4] = ((TextField)currentForm.get(0x04)).getString();
        addressFields[5] = ((TextField)currentForm.get(0x05)).getString();
        int index = ((ChoiceGroup)currentForm.get(0x06)).getSelectedIndex();
        addressFields[6] = countryNames[index];
        switchScreen(0x33);
        break;
      }
      case 0x2A: {
        switchScreen(0x34);
        break;
      }
      case 0x2E: {
        switchScreen(0x38);
        break;
      }
      case 0x2F: {
        switchScreen(0x39);
        break;
      }
      // Saves the options list to record 1 and applies the backlight flag right away.
      case 0x32: {
    	  this.currentList.getSelectedFlags(optionFlags);      
          saveFlags(optionFlags, 1);             
          if(optionFlags[0]) {
              Light.setLightOn();
          } else {
        	  Light.setLightOff();
          }
    	  switchScreen(0x04);
    	  break;
      }
    }
  }
  /**
   * Finds the cart line of an item: form item 0 is the order-name line, so the form index minus 1
   * is the line; example: the third cart item sits at form index 3 and gives itemIndex 2. Not
   * found leaves -1, and with no current form itemIndex is unchanged.
   */
  private void updateItemIndex(Item item){	  
	  if(currentForm != null){
	    itemIndex = -1;
	    for(int i = 0; i < currentForm.size(); i++){
	    	Item it = currentForm.get(i);
	    	if(it == item){
	    		itemIndex = i - 1;
	    		break;
	    	}	
	    }	
	    if(itemIndex < 0) return;
	  }	  
  }
  /**
   * Starts the canvas work thread once per load: the pending flags are set first so a second call
   * does nothing, and the exception is ignored for displays that are not a PicUpCanvas.
   */
  private void ensureLoaded(Displayable d)
  {
      if (!redrawPending && !repaintPending) {
          redrawPending = true;
          repaintPending = true;
          try {
              ((PicUpCanvas)d).startThread();
          } catch (Exception e) {}
      }
  }
  /**
   * Returns the checked entries' paths in list order, so list entry i must correspond to
   * picturePaths[i]. getSelectedFlags returns the number of checked entries, which sizes the
   * array.
   */
  private String[] getSelectedPaths(List l) {
  	  String[] selected = new String[l.getSelectedFlags(new boolean[l.size()])];
  	  for(int i = 0, k = 0; i < l.size(); i++) {
        if (l.isSelected(i)) {
	      selected[k++] = picturePaths[i];
        }
      }
      return selected;
  }
  /**
   * Draws a 230-pixel bar at y 278 filled in proportion, only while busy with a nonzero total;
   * example: 75 of 100 fills 172 pixels.
   */
  private void drawProgressBar(Graphics g)
  {
      if (progressTotal < 1 || !busy) return;
      int p = (100*progressDone)/progressTotal;
      g.setColor(0x00000000);
      g.drawRect(5,278,230,10);
      g.fillRect(5,278,(230*p)/100,10);
  }
  /**
   * Paints synchronously into graphicsContext and flushes, so currentDisplay must be a PicUpCanvas
   * when this is called.
   */
  public void setProgress(int done,int total)
  {
      progressDone = done;
      progressTotal = total;
      repaint(graphicsContext);
      ((PicUpCanvas)currentDisplay).flushGraphics();
  }
  /**
   * Draws page arrows and the thumbnail grid for the local grid (0x09, page rows) or the album
   * (0x0A, cursor rows). Slot i is centred at x 42+(i%3)*77, y 41+(i/3)*55, and the frame around
   * pos starts at 5+(pos%3)*77, 13+(pos/3)*55; example: pos 4 is centred at (119, 96) with its
   * frame at (82, 68).
   */
  private void drawPaging(int pos,Graphics g) {
    int i;
    if (screenState==0x09) {
      if (pageRow>0) {
        g.setColor(0x00000000);
        g.fillTriangle(120,3,123,6,117,6);
      }
      if (pageRow<maxPageRow) {
        g.setColor(0x00000000);
        g.fillTriangle(120,317,123,314,117,314);
      }
    }
    if (screenState==0x0A) {
      if (cursorRow>0) {
        g.setColor(0x00000000);
        g.fillTriangle(120,3,123,6,117,6);
      }
      if (cursorRow<maxCursorRow) {
        g.setColor(0x00000000);
        g.fillTriangle(120,317,123,314,117,314);
      }
    }
    // The thumbnail under the cursor is skipped while blinkOn is false.
    if (pageImages!=null) for (i=0;i<pageImages.length;i++)
      if ((pageImages[i]!=null)&&((i!=pos)||(blinkOn)))
        g.drawImage(pageImages[i],42+(i%3)*77,41+(i/3)*55,Graphics.HCENTER|Graphics.VCENTER);
    g.setColor(0x00000000);
    g.drawRect(5+(pos%3)*77,13+(pos/3)*55,73,55);
    g.setColor(0x00000000);         
  }
  /**
   * Counts ticks; every fifth call flips blinkOn, so the cursor thumbnail blinks at a fifth of the
   * tick rate.
   */
  private void tickAnimation() {
    animTick++;
    if ((animTick%5)==0) blinkOn = !blinkOn;
    if (animTick>=Integer.MAX_VALUE) animTick = 0;
  }
  /**
   * Wraps a message to the 240-pixel width and paints it at once; errors, such as a current
   * display that is not a canvas, are ignored.
   */
  private void showMessage(String t) {
      try {
        messageLines = PicUp.wrapText(t,Font.getDefaultFont(),240);            
        repaint(graphicsContext);
        ((PicUpCanvas)currentDisplay).flushGraphics();
      } catch (Exception e) {
    	  }
  }
  /**
   * Centres the wrapped lines vertically on the 320-pixel screen; example: three lines of height
   * 16 start at y 136.
   */
  private void drawMessageLines(Graphics g)
  {
      if (messageLines==null) return;
      int    fh = Font.getDefaultFont().getHeight();
      int    y  = (0x0140-fh*messageLines.length)/2;
      for (int i=0;i<messageLines.length;i++) {
        g.setColor(0x00000000);
        g.drawString(messageLines[i],0x78,y,Graphics.HCENTER|Graphics.TOP);
          y += fh;
      }
  }
  /**
   * Lists one folder and keeps files whose lower-cased name ends in png, jpg, jpeg, gif or bmp, as
   * full file URLs. Returns null when the folder cannot be opened or read, and an empty array when
   * nothing matches.
   */
  private String[] listPictureFiles(String location) {
	String[]          rslt = null;
	FileConnection    picConn = null;
    try {
 	  picConn=(FileConnection)Connector.open(location,Connector.READ);
      Enumeration list=picConn.list();
      Vector tmp=new Vector();
      while (list.hasMoreElements()) {
        String sourcePath=PicUp.toFileUrl(location+"/"+list.nextElement());
        String lowerPath=sourcePath.toLowerCase();
        if (!lowerPath.endsWith("/") &&
            ((lowerPath.endsWith(".png"))     ||
             (lowerPath.endsWith(".jpg"))     ||
             (lowerPath.endsWith(".jpeg"))    ||
             (lowerPath.endsWith(".gif"))     ||
             (lowerPath.endsWith(".bmp")))) {
          tmp.addElement(sourcePath);
        }
      }
      rslt=new String[tmp.size()];
      tmp.copyInto(rslt);
      if (picConn!=null) picConn.close();
    } catch (Exception e) {
      try { if (picConn!=null) picConn.close(); } catch (Exception e2) {}
    }     
    return rslt;
  }
  /**
   * Builds picturePaths from three folders in turn, appending each listing that succeeds, then
   * sorts by file name. The result is cached through listScanned: a cached call returns true
   * without checking contents, while a scan returns whether any picture was found.
   */
  private boolean loadPictureList() {
	if (listScanned) return true;
    String[] list;
    String[] tempPaths;
    boolean ret = false;
    // Starts empty so picturePaths is not null after a scan, even when every folder fails.
    picturePaths=new String[0];

    list=listPictureFiles("file:///"+getPicturesPath(0));
    if (list!=null) {
      picturePaths=new String[list.length];
      System.arraycopy(list,0,picturePaths,0,list.length);              
      if (picturePaths!=null&&picturePaths.length>0) ret = true;
    }
    list=listPictureFiles("file:///"+"mmc-pictures/");
    if (list!=null){
        ret = false;
        tempPaths=new String[picturePaths.length+list.length];
        System.arraycopy(picturePaths,0,tempPaths,0,picturePaths.length);
        System.arraycopy(list,0,tempPaths,picturePaths.length,list.length);
        if (tempPaths!=null&&tempPaths.length>0){
        	ret = true;
        	picturePaths=tempPaths;        
        }
    }
    list=listPictureFiles("file:///fs/MyStuff/Pictures");
    if (list!=null){
        ret = false;
        tempPaths=new String[picturePaths.length+list.length];
        System.arraycopy(picturePaths,0,tempPaths,0,picturePaths.length);
        System.arraycopy(list,0,tempPaths,picturePaths.length,list.length);
        if (tempPaths!=null&&tempPaths.length>0){
        	ret = true;
        	picturePaths=tempPaths;        
        }        
    }
    listScanned = true;
    sortByName(picturePaths);
    return ret;
  }
  void sortByName(String a[]){
	  if(a == null) return;
  	  try{		  
		int n = a.length, j = 0;
		if(n > 1) {						
			// bubble sort until n-1 neighbouring pairs in a row needed no swap
			while(j < n-1 ) {
			    for(int i = 0; i < n-1; i++) {
				    String tmp;
				    // Only file names are compared, with case-sensitive String.compareTo, so
				    // "B.jpg" sorts before "a.jpg"; an exception leaves the array partly sorted.
				    if((getFileName(a[i])).compareTo(getFileName(a[i+1])) > 0) {
					    tmp = a[i];
						a[i] = a[i+1];
						a[i+1] = tmp;
						j = 0;
					}else
					    j++;
				}
			}
		}
	  }catch(Exception e) {
		  return;
	  } 
  }
  /**
   * Makes sure pageImages holds the thumbnails of page pageRow. Returns false only when there are
   * no pictures; otherwise true, either with pagesReady set because every slot already matched, or
   * after starting a PicUpImageLoader to fill the slots. busy is set while checking so paint shows
   * the wait text.
   */
  private boolean loadPage() {
      int i;
    busy = true;
    repaint(graphicsContext);
      ((PicUpCanvas)currentDisplay).flushGraphics();
    boolean cached = true;
    if (picturePaths != null && picturePaths.length > 0) {
      maxPageRow = (picturePaths.length-1)/15;
            // The last page has fewer than 15 slots; example: 20 pictures on page 1 check slots 0
            // to 4.
            for (i = 0; i < 15 && i < picturePaths.length-pageRow*15; i++) {
              String sourcePath = picturePaths[i+pageRow*15];
              if ((pageNames[i].compareTo(sourcePath) != 0) || pageImages[i] == null) {
                cached = false;
                break;
              }
            }
          if (!cached) {
            clearPageCache();
            for (i = 0; i < 15 && i < picturePaths.length-pageRow*15; i++) {
              // Placeholders mark which slots belong to the page until the loader replaces them.
              pageImages[i] = errorImage;
            }
            repaint(graphicsContext);
              ((PicUpCanvas)currentDisplay).flushGraphics();
            // Waits for the previous loader to finish, blocking this thread, so two loaders do not
            // write pageImages at once.
            if (loaderThread != null) {
              try {
                loaderThread.join();
              } catch (Exception e) {}
            }
            loaderThread = new PicUpImageLoader(this);
            loaderThread.start();
              busy = false;
          } else {
              pagesReady = true;              
              busy = false;
          }
      } else {
          return false;
      }
      return true;
  }
  /**
   * Empties all thumbnail slots and marks the page as not ready.
   */
  public void clearPageCache() {    
    for (int i = 0; i < pageImages.length; i++) {
      pageImages[i] = null;
      pageStamps[i] = -1;
      pageNames[i] = "";
    }
    pagesReady = false;
  }
  /**
   * Shows an alert with no explicit next screen, so MIDP returns to the previously current display
   * when it is dismissed.
   */
  private void showAlert(String header, String text) {
      Alert loaderAlert = new Alert(header);
      loaderAlert.setString(text);
      loaderAlert.setTimeout(Alert.FOREVER);                        
      Display.getDisplay(this).setCurrent(loaderAlert);
  }
  /**
   * Preview state machine for screen 0x0C: 0x14 shows a wait text, 0x15 loads and rotates the
   * picture, 0x16 adds the commands and ends idle at 0, and -2 goes to the error screen.
   */
  private void updateStateLoad() {
      switch (this.nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }
        case 0x00: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          repaint(graphicsContext);
          ((PicUpCanvas)currentDisplay).flushGraphics();
	      break;
        }
        case 0x14: {
          busy = true;
          nextState = 0x15;
          // In multi mode a short pause comes before the wait message.
          if(optionFlags[1]){
          	try {
  	            Thread.sleep(100);
  	        } catch (Exception e){}
          }
	      showMessage(PicUp.getString(0x3A));
          break;
        }      
        // Loads picturePaths[pictureIndex], scaled to 320x240 and then rotated by 270 degrees into
        // a 240x320 portrait image; it skips the work when previewPath already names this file.
        // Any failure shows errorImage instead; only when that is missing too does the error
        // screen get the exception text and the path.
        case 0x15: {
          String path="";
          Sprite  sprite;
          Image   icon;
          try {
            path=picturePaths[pictureIndex];
            FileConnection pictureConn = (FileConnection)Connector.open(picturePaths[pictureIndex],Connector.READ);
            boolean exists=pictureConn.exists();
            pictureConn.close();
            if (!exists) {
              throw(new Exception("File not found."));
            }
            if (previewPath.compareTo(path)!=0) {
              // A null result from loadImage makes new Sprite throw, which lands in the fallback
              // below.
              icon = loadImage(path, true , 320, 240);
              sprite=new Sprite(icon);
              sprite.setTransform(Sprite.TRANS_ROT270);
              sprite.setPosition(0x00,0x00);
              previewImage=Image.createImage(240,320);
              sprite.paint(previewImage.getGraphics());
              previewPath=path;
            }
          } catch (Exception e) {
            try {
              previewImage=errorImage;
              if (previewImage==null) throw(new Exception("Could not load error image"));
            } catch (Exception e2) {
              errorMessage=e.toString()+"\n"+path;
              nextState=0xFFFFFFFE;
              redrawPending = false;
              repaintPending = false;
              break;
            }
          }
          if (previewImage!=null) {
            nextState = 0x16;
          } else {
            nextState=0xFFFFFFFE;
            redrawPending = false;
            repaintPending = false;
          }   
          previewStale = true;
          break;
        }      
        // Command codes: 0x04 uploads this picture, 0x08 does the same with multiSelect set, 0x1B
        // deletes (single mode only), 0x05 opens the details screen 0x15, 0x20 products, 0x23 the
        // cart; the exit code is 0x17 (list) in multi mode and 0x15 (grid) otherwise.
        case 0x16: {
          Displayable d = currentDisplay;
          String  t;
          d.addCommand(new Command(PicUp.getString(0x62),Command.SCREEN,0x04));
          d.addCommand(new Command(PicUp.getString(0x63),Command.SCREEN,0x08));
          if(!optionFlags[1])
            d.addCommand(new Command(PicUp.getString(0x12),Command.SCREEN,0x1B));
          d.addCommand(new Command(PicUp.getString(0x18),Command.SCREEN,0x05));
          d.addCommand(new Command(PicUp.getString(0x03),Command.SCREEN,0x20));
          d.addCommand(new Command(PicUp.getString(0x57),Command.SCREEN,0x23));
          t = PicUp.getString(0x07);
          if (currentDisplay instanceof PicUpCanvas)
            t = PicUp.getStringOrFlag(0x07, true);
          if(optionFlags[1])
            d.addCommand(new Command(t,Command.SCREEN,0x17));
          else
          d.addCommand(new Command(t,Command.SCREEN,0x15));
          busy = false;
          nextState=0x00;
          break;        
        }      
      }
  }
  /**
   * Grid state machine for screen 0x09: 0x11 shows the wait text, 0x12 loads the page, where no
   * pictures leads to the error screen, 0x13 adds the commands after a short pause, and state 0
   * then blinks the cursor on every tick.
   */
  private void updateStateChoose() {
      String t;
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0x00: {
          tickAnimation();
          break;
        }
	      case 0x11: {
	          busy = true;
	          nextState = 0x12;
	          showMessage(PicUp.getString(0x3A));
	          break;
	       }
	      case 0x12: {
	          boolean cached = loadPage();
	          if (cached) {
	              nextState = 0x13;
	          } else {
	              nextState = 0xFFFFFFFE;
	          }
	          break;
	      }
	      // Command codes: 0x02 opens the preview 0x0C, 0x05 the details screen 0x14, 0x04 and
	      // 0x08 upload, 0x1B deletes and 0x14 returns to 0x03.
	      case 0x13: {
	          try {
	            Thread.sleep(100);
	          } catch (Exception e){}
            currentDisplay.addCommand(new Command(PicUp.getString(0x1D),Command.SCREEN,0x02));
            currentDisplay.addCommand(new Command(PicUp.getString(0x18),Command.SCREEN,0x05));
            currentDisplay.addCommand(new Command(PicUp.getString(0x62),Command.SCREEN,0x04));
            currentDisplay.addCommand(new Command(PicUp.getString(0x63),Command.SCREEN,0x08));
            currentDisplay.addCommand(new Command(PicUp.getString(0x12),Command.SCREEN,0x1B));
            t = PicUp.getString(0x07);
            if (currentDisplay instanceof PicUpCanvas)
                t = PicUp.getStringOrFlag(0x07, true);  
            currentDisplay.addCommand(new Command(t,Command.SCREEN,0x14));
	        nextState = 0x00;
	        busy = false;
	        break;
	      }
      }
  }
  /**
   * Download state machine for screen 0x39: 0x36 clears the preview, 0x02 logs in, 0x37 downloads
   * the item with resolution handling and 0x38 finishes at 100 percent. Each failed result stores
   * its role in errorState and moves to -2.
   */
  private void updateStateDownload() {
    switch (nextState) {
	    case 0xFFFFFFFE: {
	      redrawPending = false;
	      repaintPending = false;
	      busy = false;
	      messageLines = null;
	      switchScreen(0x0E);
	      break;
	    }      
	    case 0xFFFFFFFF: {
	      redrawPending = false;
	      repaintPending = false;
	      busy = false;
	      showMessage(PicUp.getString(0x4A));
	      nextState = 0x00;
	      break;
	    }
	    case 0x02: {
	      showMessage(PicUp.getString(0x4F));
	      try {
	        resultCode = client.login();
	        if (resultCode!=0) {
	          nextState = 0xFFFFFFFE;
	          errorState = 0x01;
	          break;
	        }       
	        nextState = 0x37;
	      } catch (Exception e) {
	        errorMessage = e.toString();
	        nextState = 0xFFFFFFFE;
	      }
	      setProgress(60,100);
	      break;
	    }
	    case 0x36: {
	      previewImage = null;
	      busy = true;
	      nextState = 0x02;
	      setProgress(20,100);
	      break;
	    }
	    case 0x37: {
	      showMessage(PicUp.getString(0x52));
	      try {
	        resultCode = client.downloadItemWithResolution(0, true);
	        if (resultCode!=0) {
	          nextState = 0xFFFFFFFE;
	          errorState = 0x05;
	          break;
	        }       
	        nextState = 0x38;
	      } catch (Exception e) {
	        errorMessage = e.toString();
	        nextState = 0xFFFFFFFE;
	      }   
	      setProgress(90,100);
	      break;
	    }
	    case 0x38: {
          redrawPending = false;
          repaintPending = false;
	      setProgress(100,100);
          messageLines = null;
          previewStale = false;
	      showMessage(PicUp.getString(0x4C));
	      busySeconds = -1;
	      break;
	    }
    }
  }
  /**
   * Album item view for screen 0x0D: 0x0E decides whether a download is needed, 0x02 logs in, 0x0F
   * downloads the item and 0x10 rotates the received bytes into a 240x320 preview.
   */
  private void updateStateView() {
      Image   img;
      Sprite  sprite;
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0xFFFFFFFF: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          showMessage(PicUp.getString(0x4A));
          nextState = 0x00;
          break;
        }
	      case 0x0E: {
	          // Reuses the preview only when it belongs to the same cursorIndex and is not marked
	          // stale.
	          if (loadedIndex != cursorIndex || previewImage == null || previewStale) {
	              previewImage = null;
	              busy = true;
	              nextState = 0x02;
	              setProgress(20,100);
	          } else {
	              redrawPending = false;
	              repaintPending = false;
	              nextState = 0x00;
	          }
	            
	        break;
	      }
	      case 0x02: {
	          showMessage(PicUp.getString(0x4F));
	          try {
	            resultCode = client.login();
	            if (resultCode!=0) {
	              nextState = 0xFFFFFFFE;
	              errorState = 0x01;
	              break;
	            }       
	            nextState = 0x0F;
	          } catch (Exception e) {
	            errorMessage = e.toString();
	            nextState = 0xFFFFFFFE;
	          }
	          setProgress(60,100);
	        break;
	      }
	      case 0x0F: {
	          showMessage(PicUp.getString(0x52));
	          try {
	            resultCode = client.downloadItem(0);
	            if (resultCode!=0) {
	              nextState = 0xFFFFFFFE;
	              errorState = 0x05;
	              break;
	            }       
	            nextState = 0x10;
	          } catch (Exception e) {
	            errorMessage = e.toString();
	            nextState = 0xFFFFFFFE;
	          }   
	          setProgress(90,100);
	        break;
	      }
	      case 0x10: {
	          redrawPending = false;
	          repaintPending = false;
	          loadedIndex=cursorIndex;
	          nextState = 0x00;
	          setProgress(100,100);
	          messageLines = null;
	            try {
	              // Decodes only the first dataLength bytes of the client buffer; a decoding
	              // failure moves to the error screen.
	              img = Image.createImage(client.data,0,client.dataLength);
	              sprite=new Sprite(img);
	              sprite.setTransform(Sprite.TRANS_ROT270);
	              sprite.setPosition(0x00,0x00);
	              previewImage=Image.createImage(240,320);
	              sprite.paint(previewImage.getGraphics());
	            } catch (Exception e) {
	              errorMessage = e.toString();
	              nextState = 0xFFFFFFFE;
	            }
	            previewStale = false;
	        break;            
	      }
      }
  }
  /**
   * Album state machine for screen 0x0A: 0x0B decides whether the thumbnails of cursorRow must be
   * fetched, then login, directory list, directory contents and thumbnails run as steps 0x02,
   * 0x06, 0x09 and 0x0C with progress 20, 40, 60 and 100, and 0x0D settles the cursor.
   */
  private void updateStateAlbum() {
      if (nextState==0xFFFFFFFE) {
        redrawPending = false;
        repaintPending = false;
        busy = false;
        messageLines = null;
        switchScreen(0x0E);
      } else if (nextState==0x00) {
        tickAnimation();
      } else if (nextState==0xFFFFFFFF) {
        busy = false;
        nextState = 0x00;
        showMessage(PicUp.getString(0x4A));
      } else if (nextState==0x0B) {
          busy = true;
        // A reload is needed when another row is wanted, slot 0 is empty, or leaving the error
        // screen set resetCursor.
        if (loadedRow!=cursorRow||pageImages[0]==null||resetCursor) {
          resetCursor = false;
          nextState = 0x02;
          setProgress(0,100);
        } else {
        busy = false;
        nextState = 0x0D;
        return;
        }
      } else if (nextState==0x02) {
          runTransfer(0x4F, 0x06, 0x01, 20,  100);
      } else if (nextState==0x06) {
          runTransfer(0x51, 0x09, 0x03, 40,  100);
      } else if (nextState==0x09) {
          runTransfer(0x50, 0x0C, 0x04, 60,  100);
      } else if (nextState==0x0C) {
          runTransfer(0x54, 0x0D, 0x05, 100, 100);
      } else if (nextState==0x0D) {
        int i;
        busy = false;
        messageLines = null;
        // After paging backward onto a new page, the cursor moves to the last filled slot;
        // example: a page with 7 thumbnails puts cursorCol at 6.
        if ((!movingForward)&&(loadedIndex!=cursorIndex)) {
          for (i=0;i<pageImages.length;i++)
            if (pageImages[i]!=null) cursorCol = i;
          cursorIndex = cursorCol+cursorRow*15;
        }
        loadedRow=cursorRow;
        nextState = 0x00;
      }
  }
  /**
   * Upload state machine for screen 0x0B: 0x01 restarts at the first selected path, 0x02 logs in,
   * 0x06 fetches the directory list, 0x03 uploads, and 0x04 finishes and clears cached thumbnails.
   */
  private void updateStateUpload() {                   
      if (nextState==0xFFFFFFFE) {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
      } else if (nextState==0xFFFFFFFF) {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
      } else if (nextState==0x01) {
          busy = true;
          selectedPos = 0;
          nextState = 2;  
      } else if (nextState==0x02) {
          runTransfer(0x4f, 6, 1, 0x32, 100);
      } else if (nextState==0x06) {
          runTransfer(0x51, 3, 3, 100, 100);
      } else if (nextState==0x03) {
    	    // In multi mode step 0x03 is followed by 0x03 again while selectedPos is before the
    	    // last path, and by 0x04 otherwise.
    	    if(optionFlags[1]){
	            if(selectedPos < selectedPaths.length - 1)
	              runTransfer(0x56, 3, 2, 0, 100);
	            else
	              runTransfer(0x56, 4, 2, 0, 100);
    	    }else
    	    	runTransfer(0x56, 4, 2, 0, 100);
      } else if (nextState==0x04) { 
          busy = false;
          redrawPending = false;
          repaintPending = false;
          clearPageCache();
          needsClear = true; 
          showMessage(PicUp.getString(0x4C));
      }
  }
  /**
   * Server delete for screen 0x12: 0x17 resets progress, login (0x02) and delete (0x18) follow,
   * and 0x19 clears thumbnails and the preview.
   */
  private void updateStateDelete() {                   
      if (nextState==0xFFFFFFFE) {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
      } else if (nextState==0xFFFFFFFF) {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
      } else if (nextState==0x17) {
          busy = true;
          setProgress(0,100);
          nextState = 2;  
      } else if (nextState==0x02) {
          runTransfer(0x4F, 0x18, 0x01, 30,  100);
      } else if (nextState==0x18) {
          runTransfer(0x4D, 0x19, 0x07, 100,  100);
      } else if (nextState==0x19) { 
          busy = false;
          redrawPending = false;
          repaintPending = false;
          clearPageCache();
          previewImage = null;
          showMessage(PicUp.getString(0x4C));
      }
  }
  /**
   * Product list for screen 0x2A: 0x24 resets progress, then login, order status and product infos
   * run as 0x02, 0x21 and 0x25, ending at 0x26.
   */
  private void updateStateProducts() {                   
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0xFFFFFFFF: {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
          break;
        }
        case 0x02: {
          runTransfer(0x4F, 0x21, 0x01, 30,  100);
          break;
        }
        case 0x21: {
          runTransfer(0x1E, 0x25, 0x0D, 60,  100);
          break;
        }
        case 0x24: {
          setProgress(0,100);
          nextState = 0x02;
          break;
        }
        case 0x25: {
          runTransfer(0x40, 0x26, 0x0C, 80,  100);
          break;
          }
        case 0x26: {
          setProgress(100,100);
          busySeconds = -1;
          redrawPending = false;
          repaintPending = false;
          break;
        }
      }
  }
  /**
   * Add to cart for screen 0x29: 0x20 resets progress, login (0x02) and the add request (0x22)
   * follow, ending with the done message at 0x23.
   */
  private void updateStateAddToCart() {                   
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0xFFFFFFFF: {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
          break;
        }
        case 0x02: {
          runTransfer(0x4F, 0x22, 0x01, 40,  100);
          break;
        }
        case 0x20: {
          setProgress(0,100);
          nextState = 0x02;
          break;
        }
        case 0x22: {
          runTransfer(0x4B, 0x23, 0x08, 90,  100);
          break;
        }
        case 0x23: {
          busySeconds = -1;
          showMessage(PicUp.getString(0x4C));
          setProgress(100,100);
          redrawPending = false;
          repaintPending = false;
          break;
        }
      }
  }
  /**
   * Remove cart item for screen 0x31: login, then removeCartItem, after which the cart screen 0x2C
   * opens again to show the new contents.
   */
  private void updateStateRemoveCartItem() {                   
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0xFFFFFFFF: {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
          break;
        }
        case 0x02: {
          runTransfer(0x4F, 0x2E, 0x01, 30,  100);
          break;
        }
        case 0x2D: {
          setProgress(0,100);
          nextState = 0x02;
          break;
        }
        case 0x2E: {
          runTransfer(0x0B, 0x2F, 0x11, 60,  100);
          break;
          }
        case 0x2F: {
          setProgress(100,100);
          nextState = 0x00;
          switchScreen(0x2C);
          break;
        }
      }
  }
  /**
   * Update cart for screen 0x2F: login, then updateCart, then back to the cart screen 0x2C. Step
   * 0x2C here is a state value, distinct from the screen id of the same number.
   */
  private void updateStateUpdateCart() {                   
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0xFFFFFFFF: {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
          break;
        }
        case 0x02: {
          runTransfer(0x4F, 0x2B, 0x01, 30,  100);
          break;
        }
        case 0x2A: {
          setProgress(0,100);
          nextState = 0x02;
          break;
        }
        case 0x2B: {
          runTransfer(0x0B, 0x2C, 0x10, 60,  100);
          break;
          }
        case 0x2C: {
          setProgress(100,100);
          nextState = 0x00;
          switchScreen(0x2C);
          break;
        }
      }
  }
  /**
   * Send address for screen 0x32: login, then sendAddress (role 0x12), ending with the done
   * message.
   */
  private void updateStateSendAddress() {                   
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0xFFFFFFFF: {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
          break;
        }
        case 0x02: {
          runTransfer(0x4F, 0x31, 0x01, 20,  100);
          break;
        }
        case 0x30: {
          setProgress(0,100);
          nextState = 0x02;
          break;
        }
        case 0x31: {
          runTransfer(0x36, 0x32, 0x12, 40,  100);
          break;
        }
        case 0x32: {
          busySeconds = -1;
          setProgress(100,100);
          redrawPending = false;
          repaintPending = false;
          showMessage(PicUp.getString(0x4C));
          break;
        }
      }
  }
  /**
   * Address for screen 0x34: after login the country list is fetched (0x39) before the stored
   * address (0x34), then the address form 0x35 opens.
   */
  private void updateStateAddress(){
      switch(nextState){
      case 0xFFFFFFFE: {
        redrawPending = false;
        repaintPending = false;
        busy = false;
        messageLines = null;
        switchScreen(0x0E);
        break;
      }      
      case 0xFFFFFFFF: {
        busy = false;
        redrawPending = false;
        repaintPending = false;
        nextState = 0x00;
        showMessage(PicUp.getString(0x4A));
        break;
      }
      case 0x02: {
        runTransfer(0x4F, 0x39, 0x01, 30,  100);
        break;
      }
      case 0x33: {
        setProgress(0,100);
        nextState = 0x02;
        break;
      }
      case 0x34: {
          runTransfer(0x3A, 0x35, 0x0F, 60,  100);
      break;
      }
      case 0x35: {
        busySeconds = -1;
        redrawPending = false;
        repaintPending = false;
        setProgress(100,100);
        switchScreen(0x35);
        break;
      }
      case 0x39: {
          runTransfer(0x3A, 0x34, 0x13, 40,  100);
      break;
      }
      }  
  }
  /**
   * Cart for screen 0x2C: login, order status, product infos and cart contents run as 0x02, 0x21,
   * 0x25 and 0x28, ending at 0x29 with the done message.
   */
  private void updateStateCart() {     
      switch (nextState) {
        case 0xFFFFFFFE: {
          redrawPending = false;
          repaintPending = false;
          busy = false;
          messageLines = null;
          switchScreen(0x0E);
          break;
        }      
        case 0xFFFFFFFF: {
          busy = false;
          redrawPending = false;
          repaintPending = false;
          nextState = 0x00;
          showMessage(PicUp.getString(0x4A));
          break;
        }
        case 0x02: {
          runTransfer(0x4F, 0x21, 0x01, 20,  100);
          break;
          }
        case 0x21: {
          runTransfer(0x1E, 0x25, 0x0D, 40, 100);
          break;
          }
        case 0x25: {
          runTransfer(0x40, 0x28, 0x0C, 60, 100);
          break;
          }
        case 0x27: {
          setProgress(0,100);
          nextState = 0x02;  
          break;
          }
        case 0x28: {
          runTransfer(0x57, 0x29, 0x09, 80, 100);
          break;
          }
        case 0x29: {
          redrawPending = false;
          repaintPending = false;
          busySeconds = -1;
          setProgress(100,100);
          showMessage(PicUp.getString(0x4C));
          break;
        }
      }
  }  
  /**
   * Advances the state machine of the current screen by one step; synchronized on this instance so
   * two steps do not run at once when several threads call it. Screens without a case do nothing.
   */
  public synchronized void tick() {
      switch (this.screenState) {
        case 0x09: {
          this.updateStateChoose();
          break;
        }
        case 0x0A: {
          this.updateStateAlbum();
          break;
        }
        case 0x0B: {
          this.updateStateUpload();
          break;
        }
        case 0x0C: {
          this.updateStateLoad();
          break;
        }
        case 0x0D: {
          this.updateStateView();
          break;
        }
        case 0x12: {
          this.updateStateDelete();
          break;
        }
        case 0x29: {
          this.updateStateAddToCart();
          break;
        }
        case 0x2A: {
          this.updateStateProducts();
          break;
        }
        case 0x2C: {
          this.updateStateCart();
          break;
        }
        case 0x2F: {
          this.updateStateUpdateCart();
          break;
        }
        case 0x31: {
          this.updateStateRemoveCartItem();
          break;
        }
        case 0x32: {
          this.updateStateSendAddress();
          break;
        }
        case 0x34: {
          this.updateStateAddress();
          break;
        }
        case 0x39: {
          this.updateStateDownload();
          break;
        }
      }
  }
  /**
   * Runs one blocking client request chosen by role after showing message, and moves nextState to
   * success when the result is 0. A nonzero result moves to -2 and stores role in errorState for
   * appendFooter; an exception moves to -2 with errorMessage naming the exception and the role,
   * while errorState keeps its earlier value. Progress is set to progDone/progTotal in all three
   * cases.
   */
  private void runTransfer(int message, int success, int role,
          int progDone, int progTotal)
  {
      needsClear = true;
      busySeconds = 0;
      showMessage(PicUp.getString(message));
    try {
      // Role 0x02 uploads the path at selectedPos in multi mode and passes null otherwise.
      switch (role) {
	    case 0x01: {
	      resultCode = client.login();
	      break;
	    }
        case 0x02: {
          if(optionFlags[1]){
              resultCode = client.uploadPicture(this.selectedPaths[this.selectedPos], 0);
              break;
          }
          resultCode = client.uploadPicture(null, 0);
          break;
        }
        case 0x03: {
          resultCode = client.getDirectoryList();
          break;
          }
        case 0x04: {
          resultCode = client.refreshDirectoryContents();
          break;
          }
	    case 0x05: {
	      resultCode = client.loadThumbnails();
	      break;
	    }
          case 0x07: {
              resultCode = client.deleteItem();
              break;
          }
          case 0x08: {
              resultCode = client.addToCart();
              break;
          }
          case 0x09: {
              resultCode = client.getCart();
              break;
          }
          case 0x0C: {
              resultCode = client.getProductInfos();
              break;
          }
          case 0x0D: {
              resultCode = client.getOrderStatus();
              break;
          }
          case 0x0F: {
              resultCode = client.getAddress();
              break;
          }
          case 0x10: {
              resultCode = client.updateCart();
              break;
          }
          case 0x11: {
              resultCode = client.removeCartItem();
              break;
          }
          case 0x12: {
              resultCode = client.sendAddress();
              break;
          }
          case 0x13: {
              resultCode = client.getCountryList();
              break;
          }
          // An unknown role throws here and is reported like any failed request.
          default: {
              throw(new Exception("Unkown communication request: "+role));
          }
        }
        if (resultCode==0) {
            // an abort (-11) that came during the request stands
            if (nextState!=0xFFFFFFFF) this.nextState = success;              
        } else {
          this.nextState = 0xFFFFFFFE;
          this.errorState = role;
        }
      } catch (Exception e) {
    	  // Interrupted transfers also report how many bytes had been transferred.
    	  if(e instanceof InterruptedIOException){
    		  errorMessage = e.toString()+"\n"+
    		  "Transferred bytes: "+((InterruptedIOException)e).bytesTransferred;
    	  }else{
    	      errorMessage = e.toString();
    	  }    
          this.nextState = 0xFFFFFFFE;          
          errorMessage = errorMessage + "\nError location: "+role;          
      }
      this.setProgress(progDone, progTotal);
  }     
  public void onKeyReleased(int keyCode) {
  
  }
  /**
   * Key handling by screen. The digit codes 50, 52, 54 and 56 (Canvas.KEY_NUM2, 4, 6 and 8) share
   * cases with four other codes: KEY_NUM6 and KEY_NUM4 move one slot forward or back, KEY_NUM8 and
   * KEY_NUM2 three slots, one row of three. Code -11 leaves the screen or, while a step runs, sets
   * nextState to -1 to abort it. Moves are ignored while busy.
   */
  public void onKeyPressed(int keyCode) {
     
          switch (screenState) {
              case 9:
                  switch (keyCode) {
                      case -11: {
                          switchScreen(3);                          
                          break;
                      }
                      case -5: {
                          if (busy) break;
                          this.handleCommand(2, false);
                          break;
                      }
                      case -4:
                      case 54: {
                          if (busy) break;
                          // Grid: one slot forward; moveNextPageCol wraps to the next page, or to
                          // page 0 after the last.
                          this.pageCol++;
                          this.moveNextPageCol();
                          break;
                      }
                      case -3:
                      case 52: {
                          if (busy) break;
                          this.pageCol--;
                          this.clampPage();
                          break;
                      }
                      case -2:
                      case 56: {
                          if (busy) break;
                          this.pageCol += 3;
                          this.moveNextPageCol();
                          break;
                      }
                      case -1:
                      case 50: {
                          if (busy) break;
                          this.pageCol -= 3;
                          this.clampPage();
                          break;
                      }
                  }
                  break;
              case 10:
                  switch(keyCode) {
                  	case -11: {
                    	// Album: leaving is allowed only when idle (0), finished (0x0D) or aborted
                    	// (-1); otherwise the first press requests an abort and a second press
                    	// leaves.
                    	switch (nextState) {
                    		case 0xFFFFFFFF:
                    		case 0x00:
                    		case 0x0D: {
                    			switchScreen(3); 
                    			break;
                    		}
                    		default: {
                    			nextState = 0xFFFFFFFF;
                    			break;
                    		}
                      	}	
                  		break;
                  	}
                    case -5: {
                      this.handleCommand(3, false);
                      break;
                    }
	                case 54:
	                case -4: {
	                  if (busy) break;
	                  this.cursorCol++;
	                  this.moveNextPage();
	                  break;
	                }
	                case -3:
	                case 52: {
	                  if (busy) break;
	                  this.cursorCol--;
	                  this.movePrevPage();
	                  break;
	                }
	                case -2:
	                case 56: {
	                  if (busy) break;
	                  this.cursorCol += 3;
	                  this.moveNextPage();
	                  break;
	                }
	                case -1: 
	                case 50: {
	                  if (busy) break;
	                  this.cursorCol -= 3;
	                  this.movePrevPage();
	                  break;
	                }
				}
	          break;
	      // Upload: the abort code aborts a running upload; once idle, done (0x04) or aborted, any
	      // key returns to the list or the grid.
	      case 11: {
	        switch(keyCode) {
	        case -11: {
	          switch (nextState) {
	              case 0xFFFFFFFF:
	              case 0x00:
	              case 0x04: {
	                  if(optionFlags[1]) switchScreen(16);
	                  else switchScreen(9);
	                  break;
	              }
	              default: {
	                nextState = 0xFFFFFFFF;
	                break;
	              }
	            }
	          break;
	        }
	          default: {
	            switch (nextState) {
	              case 0xFFFFFFFF:
	              case 0x00:
	              case 0x04: {
	                  if(optionFlags[1]) switchScreen(16);
	                  else switchScreen(9);
	                  break;
	              }
	            }
	            break;
	          }
	        }
	      
	          break;
	      }
	      // Preview: moves pictureIndex through the grid with wrap-around and calls enterScreen
	      // directly to rebuild the preview, without leaveScreen.
	      case 12: {
	        switch(keyCode) {
	          case -11: {
	              if(optionFlags[1]) switchScreen(16);
	              else switchScreen(9);
	              break;
	          }
	          case -4:
	          case 54: {
	            if (busy) break;
	            // busy blocks a second key press while the move runs; loadPage resets it when it
	            // finds pictures.
	            busy = true;
	            this.pageCol++;
	            this.loadPage();
	            // The page is loaded first so pageImages tells whether the next slot has a
	            // picture; past slot 14 or onto an empty slot the move goes to the next page, or
	            // back to page 0 after the last.
	            if ((this.pageCol>14)||(this.pageImages[this.pageCol]==null)) {
	              if (this.pageRow<this.maxPageRow) {
	                this.pageRow++;
	                this.pageCol = 0;
	              } else {
	                this.pageRow = 0;
	                this.pageCol = 0;
	              }
	              
	            }
	            this.pictureIndex = this.pageCol+this.pageRow*15;
	            this.enterScreen();
	            break;
	          }
	          case -3:
	          case 52: {
	            if (busy) break;
	            busy = true;
	            this.pageCol--;
	            // Moving before slot 0 goes to the previous page, or from page 0 to the last one,
	            // and lands on its last filled slot.
	            if (this.pageCol<0) {
	              if (this.pageRow>0) this.pageRow--;
	              else {
	                if (maxPageRow>0) this.pageRow = this.maxPageRow;
	              }
	              this.loadPage();
	              for (int i=0;i<this.pageImages.length;i++)
	                if (this.pageImages[i]!=null) this.pageCol = i;
	            }
	            this.pictureIndex = this.pageCol+this.pageRow*15;
	            this.enterScreen();
	            break;
	          }
	          case -2:
	          case 56: {
	            if (busy) break;
	            busy = true;
	            this.pageCol += 3;
	            this.loadPage();
	            if ((this.pageCol>14)||(this.pageImages[this.pageCol]==null)) {
	              if (this.pageRow<this.maxPageRow) {
	                this.pageRow++;
	                this.pageCol = 0;
	              } else {
	                this.pageRow = 0;
	                this.pageCol = 0;
	              }
	              
	            }
	            this.pictureIndex = this.pageCol+this.pageRow*15;
	            this.enterScreen();
	            break;
	          }
	          case -1:
	          case 50: {
	            if (busy) break;
	            busy = true;
	            this.pageCol -= 3;
	            if (this.pageCol<0) {
	              if (this.pageRow>0) this.pageRow--;
	              else {
	                if (maxPageRow>0) this.pageRow = this.maxPageRow;
	              }
	              this.loadPage();
	              for (int i=0;i<this.pageImages.length;i++)
	                if (this.pageImages[i]!=null) this.pageCol = i;
	            }
	            this.pictureIndex = this.pageCol+this.pageRow*15;
	            this.enterScreen();
	            break;
	          }
	        }
	        break;
	      }
	      // Album item view: the two row keys step three items, wrapping by dirContents.length,
	      // and restart the view state machine at 0x0E. Example: 20 items with maxCursorRow 1, row
	      // 0 and column 12 plus 3 gives 15, past slot 14, so row 1 column 0, index 15.
	      case 13: {
	          switch(keyCode){
	            case -11: {               
	              switchScreen(0x0A);
	              break;
	            }
	            case -2: {
                    if (busy) break;
                    cursorCol += 3;
                    if (cursorCol>14||cursorCol+cursorRow*15>=dirContents.length) {
                      if (cursorRow < maxCursorRow) {
                        cursorRow++;
                        cursorCol = 0;
                      } else {
                        cursorRow = 0;
                        cursorCol = 0;
                      }
                    }
                    cursorIndex = cursorCol+cursorRow*15;
                    nextState = 0x0E;
                    redrawPending = true;
                    repaintPending = true;
                    ((PicUpCanvas)currentDisplay).startThread();
	              break;
	            }
	            case -1: {
    	              if (busy) break;
      	              cursorCol -= 3;
      	              if (cursorCol < 0) {
      	                if (cursorRow > 0) { 
      	                  cursorRow--;
      	                  cursorCol = 14;
      	                }
      	                else {
      	                  if (maxCursorRow >= 0) {
      	                    cursorRow = this.maxCursorRow;
      	                    // Wrapping back from row 0 lands on the last item; example: 20 items
      	                    // give column 4 of the last row.
      	                    cursorCol = (dirContents.length-1)%15;
      	                  }
      	                }
      	              }
    	              nextState = 0x0E;
		              cursorIndex = cursorCol+cursorRow*15;            	            
            	      redrawPending = true;
	      	          repaintPending = true;
	      	          ((PicUpCanvas)currentDisplay).startThread();
	      	          break;
	            }
	          }
              break;
	      }
	      // Server delete: only when finished (0x19), idle or aborted does a key return to the
	      // album; otherwise the abort code requests an abort.
	      case 0x12: {
	            switch(keyCode) {
		            case -11: {
		                switch(nextState) {
		                  case 0xFFFFFFFF:
		                  case 0x00:
		                  case 0x19: {
		                      switchScreen(10);
		                      break;
		                  }
		                  default: {
		                      nextState = 0xFFFFFFFF;
		                      break;
		                  }
		                }
		                break;
		            }
		            default: {
		                switch(nextState) {
		                  case 0xFFFFFFFF:
		                  case 0x00:
		                  case 0x19: {
		                      switchScreen(10);
		                      break;
		                  }
		                }
		                break;
		            }
		        }
	          break;
		  }
	      case 0x1A: {
	    	  break;
	      }
	      // Other screens: the first abort press sets -1 and a second one returns to screen 0x04.
	      default: {
	          if (keyCode == -11) {
	            if (nextState==0xFFFFFFFF) switchScreen(0x04);
	            else nextState = 0xFFFFFFFF;
	          }
	          break;
	      }
        }
  }
  /**
   * Moves the album cursor forward after cursorCol changed: past slot 14 or onto an empty slot it
   * goes to the next row, or back to row 0 after the last, and sets step 0x0B so updateStateAlbum
   * fetches that row.
   */
  private void moveNextPage() {
    movingForward = true;
    if ((cursorCol>14)||(pageImages[cursorCol]==null)) {
      if (cursorRow < maxCursorRow) {
        cursorRow++;
        cursorCol = 0;
      } else {
        cursorRow = 0;
        cursorCol = 0;
      }
      nextState = 0x0B;
    }
    cursorIndex = cursorCol+cursorRow*15;            	            
  }
  /**
   * Moves the album cursor back: before slot 0 it goes to the previous row, or from row 0 to the
   * last, with cursorCol 0 for now; because movingForward is false, step 0x0D later moves the
   * cursor to the last filled slot.
   */
  private void movePrevPage() {
      movingForward = false;
      if (cursorCol<0) {
          if (cursorRow > 0) { 
            cursorRow--;
          }
          else {
            if (maxCursorRow >= 0) {
              cursorRow = this.maxCursorRow;
            }
          }
        nextState = 0x0B;
        cursorCol = 0;
  	  }
      cursorIndex = cursorCol+cursorRow*15;            	            
  }
  /**
   * Moves the grid cursor forward; reading pageImages past index 14 throws, which the catch turns
   * into an empty slot so the move continues to the next page.
   */
  private void moveNextPageCol() {
    Image img;
    try {    
      img = pageImages[pageCol];
    } catch (Exception e) {
      img = null;
    }
    if ((pageCol>14)||(img==null)) {
      if (pageRow<maxPageRow) {
        pageRow++;
        pageCol = 0;
      } else {
        pageRow = 0;
        pageCol = 0;
      }            
      loadPage();
    }
    pictureIndex = pageCol+pageRow*15;
  }
  /**
   * Recomputes pictureIndex from the grid position; when pageCol fell below 0 it first goes to the
   * previous page, or from page 0 to the last, and lands on its last filled slot.
   */
  public void clampPage() {
    int i;
    if (pageCol<0) {
      if (pageRow>0) pageRow--;
      else {
        if (maxPageRow>0) pageRow = maxPageRow;
      }
      loadPage();
      for (i=0;i<pageImages.length;i++)
        if (pageImages[i]!=null) pageCol = i;
    }
    pictureIndex = pageCol+pageRow*15;
  }
  /**
   * Draws the current canvas screen in 240x320 coordinates into the given graphics. Screens with
   * text output draw the wrapped messageLines when present and waitText otherwise, with the
   * progress bar underneath.
   */
  public void paint(Graphics gc) {
    if (needsClear) {
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
        gc.setColor(0x00000000);
        needsClear = false;
    }
    switch (screenState) {
	      // Splash screen 0x08 falls through into the drawing of 0x06 and 0x07, which paints
	      // white, the centred image and a small triangle in the lower right corner.
	      case 0x08: {
	    	gc.setColor(0x00000000);
    		gc.fillRect(0,0,240,320);
	    	gc.setColor(0x00000000);
          }
      case 0x06:
      case 0x07: {
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
            if (currentImage!=null) gc.drawImage(currentImage,240/2,320/2,Graphics.VCENTER|Graphics.HCENTER);
            gc.setColor(0x00000000);
        gc.fillTriangle(240-10,320-8,240-4,320-8,240-7,320-3);
        break;
      }
      case 0x09: {
            gc.setColor(0x00FFFFFF);
            gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
          if (busy) {
            gc.drawString(waitText,
                          120-Font.getDefaultFont().stringWidth(waitText)/2,
                          160-Font.getDefaultFont().getHeight()/2,
                          Graphics.LEFT|Graphics.TOP);
              drawProgressBar(gc);
          } else {
            drawPaging(pageCol, gc);
            // After the grid is drawn the next paint starts by clearing, so a later wait text is
            // not drawn over thumbnails.
            this.needsClear = true;
          }
        break;
      }
      case 0x0A: {
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
          if (this.messageLines != null) {
            drawMessageLines(gc);
          } else {
            drawPaging(cursorCol, gc);
          }
            drawProgressBar(gc);
        break;
      }
      case 0x0B: {
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
            if (messageLines != null) {
                drawMessageLines(gc);
            } else {
              gc.drawString(waitText,
                            120-Font.getDefaultFont().stringWidth(waitText)/2,
                            160-Font.getDefaultFont().getHeight()/2,
                            Graphics.LEFT|Graphics.TOP);
            }
            drawProgressBar(gc);
        break;
      }
      case 0x0C: {
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
        // The preview is centred by its own size; until it exists, or while busy, the wait text
        // and progress show instead.
        if (busy||previewImage==null) {
          gc.drawString(waitText,
                        120-Font.getDefaultFont().stringWidth(waitText)/2,
                        160-Font.getDefaultFont().getHeight()/2,
                        Graphics.LEFT|Graphics.TOP);
            drawProgressBar(gc);
        } else {
          gc.drawImage(previewImage,
                       120-previewImage.getWidth()/2,
                       160-previewImage.getHeight()/2,
                       Graphics.LEFT|Graphics.TOP);
        }
        break;
      }
      case 0x0D: {
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
			if(previewImage != null){
				gc.drawImage(previewImage, 120-previewImage.getWidth()/2, 160-previewImage.getHeight()/2, Graphics.LEFT|Graphics.TOP );
			}else{
				if (messageLines!=null) {
					drawMessageLines(gc);
				} else {						
						gc.drawString(waitText, 120-Font.getDefaultFont().stringWidth(waitText)/2, 160-Font.getDefaultFont().getHeight()/2, Graphics.LEFT|Graphics.TOP );
				}
			}
			drawProgressBar(gc);
        break;
      }      
      case 0x12: {
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
          if (messageLines==null) {
              gc.drawString(waitText,
                            120-Font.getDefaultFont().stringWidth(waitText)/2,
                            160-Font.getDefaultFont().getHeight()/2,
                            Graphics.LEFT|Graphics.TOP);
          } else {
            drawMessageLines(gc);
          }
            drawProgressBar(gc);
        break;
      }
      case 0x29:
      case 0x2A:
      case 0x2C: 
      case 0x2F:
      case 0x31: 
      case 0x32:
      case 0x34: 
      case 0x39:{
        gc.setColor(0x00FFFFFF);
        gc.fillRect(0,0,240,320);
            gc.setColor(0x00000000);
            if (messageLines!=null) {
                drawMessageLines(gc);
            } else {
              gc.drawString(waitText,
                            120-Font.getDefaultFont().stringWidth(waitText)/2,
                            160-Font.getDefaultFont().getHeight()/2,
                            Graphics.LEFT|Graphics.TOP);
            }
            drawProgressBar(gc);
        break;
      }
      case 0x64:{
          gc.setColor(0x00FFFFFF);
          gc.fillRect(0,0,240,320);
          gc.setColor(0x00000000);
          gc.drawString(waitText,120,(320-gc.getFont().getHeight())/2, Graphics.HCENTER|Graphics.TOP);
          break;
	  }
    }
  }
  /**
   * Paints directly into the given graphics instead of requesting a Canvas repaint; callers flush
   * the canvas afterwards.
   */
  public void repaint(Graphics gc) {
      paint(gc);
  }     
  /**
   * Reads qty flags from record uid of the store "PicUp" with inverted encoding, byte 0 meaning
   * true; example: bytes {0, 1, 0} give {true, false, true}. A missing store or record, or a
   * record shorter than qty, gives all true.
   */
  private boolean[]  loadFlags(int uid,int qty) {
	byte[]      bytes;
    boolean[]   sflags = new boolean[qty];
      try {
      RecordStore r=RecordStore.openRecordStore("PicUp",false);
      bytes = r.getRecord(uid);
      for (int i=0;i<qty;i++) if (bytes[i]==0) sflags[i] = true;  
      r.closeRecordStore();
      r=null;
    } catch (Exception e) {
      for (int i=0;i<qty;i++) sflags[i] = true;  
    }
    return sflags; 
  }
  /**
   * Writes the flags with the same inverted encoding, true as 0. Record ids start at 1, so
   * one-byte records are added until record uid exists before it is overwritten; example: uid 1 in
   * a new store adds one record first. Failures are ignored.
   */
  private void saveFlags(boolean[] flags,int uid) {
    byte[] bytes = new byte[flags.length];
    for (int i=0;i<flags.length;i++) bytes[i] = (byte)(((flags[i])?0:1));
    try {
      RecordStore r=RecordStore.openRecordStore("PicUp",true);
      while (r.getNumRecords()<uid) r.addRecord(bytes,0,1);
      r.setRecord(uid,bytes,0,bytes.length);
      r.closeRecordStore();
      r=null;
    } catch (Exception e) {}
  }
  /**
   * Loads lang/<locale>.lng from the JAR into langData. The two-byte header gives the whole file
   * length, so 2 is subtracted for the rest; example: header bytes 0x10, 0x02 give 0x0210 = 528,
   * leaving 526 bytes. A short read or a missing file leaves langData unchanged.
   */
  private void loadLanguage(String locale) {
    try {
      InputStream is=this.getClass().getResourceAsStream("lang/"+locale+".lng");
      byte[] data;
      byte[] intro;
      int    len;
      intro=new byte[2];
      is.read(intro,0,2);
      // the first two bytes hold the file length, little endian
      len=((((int)intro[1]+256)%256)<<8|
                        (((int)intro[0]+256)%256))-2;
      data=new byte[len];
      if (is.read(data)==len) {
        langData=data;
      }
      is.close();
    } catch (Exception e) {}
  }
  public static String getString(int index) {
      return getStringOrFlag(index, false);
  }
  /**
   * Looks up one string in langData. With p = 2*(index+1), the start offset is bytes p+1 (low) and
   * p+2 (high) and the end offset bytes p+3 and p+4; example: index 0 reads the start from bytes 3
   * and 4 and the end from bytes 5 and 6. Byte 0 selects the decoding; an unknown encoding or a
   * failed decode returns null.
   */
  public static String getStringOrFlag(int index, boolean returnFlag) {
    index++;
    int pos = index*2;
    // each entry is a little endian offset; the string ends where the next one starts
    int end=(((int)langData[pos+4]+256)%256)<<8;
    end|=(((int)langData[pos+3]+256)%256);
    int start=(((int)langData[pos+2]+256)%256)<<8;
    start|=(((int)langData[pos+1]+256)%256);
    byte[] pool = new byte[end-start];
    System.arraycopy(langData,start,pool,0,pool.length);
    switch (langData[0]) {
      case(0): { // Ascii        
        String s = new String();
        for (int i=0;i<pool.length;i++) {
          // ASCII entries map each byte to the character of the same unsigned value, and carriage
          // returns become line feeds.
          s += (char)((pool[i]<0)?256+pool[i]:pool[i]);
        }
        return s.replace('\r','\n');
      }
      case(1): { // Unicode
          StringBuffer b=new StringBuffer(pool.length/2);
          // Unicode entries are little-endian 16-bit units; an odd trailing byte is dropped.
          for (int i=0;i<pool.length-1;i+=2) {
            int    u = ((((int)pool[i+1]+0x0100)%0x0100)<<8);
                   u|= ((((int)pool[i+0]+0x0100)%0x0100));
            b.append((char)u);
          }
          return b.toString();
      }
      case(2): { // UTF-8
          // UTF-8 entries get a two-byte big-endian length in front because
          // DataInputStream.readUTF expects one before the encoded bytes.
          byte[]
             data= new byte[pool.length+2];
          data[0] = (byte)(pool.length>>>8);
          data[1] = (byte)(pool.length);
          System.arraycopy(pool,0,data,2,pool.length);
          try {
        	  return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
          } catch (Exception e) {}
          break;
      }
    }
    return null;
  }
  /**
   * Exact, case-sensitive lookup of the full locale in (locale, file name) pairs; unmatched values
   * are returned unchanged, so a device locale that is already "de" matches a file name directly.
   */
  private String mapLocale(String locale) {
      String[] map = {
              "ar-AR", "ar",
              "pt-BR", "pt-br",
              "bg-BG", "bg",
              "ca-CA", "ca",
              "hr-HR", "hr",
              "cs-CS", "cs",
              "da-DA", "da",
              "nl-NL", "nl",
              "en-US", "en",
              "et-ET", "et",
              "fa-FA", "fa",
              "fi-FI", "fi",
              "fr-FR", "fr",
              "de-DE", "de",
              "el-EL", "el",
              "he-HE", "he",
              "hi-HI", "hi",
              "hu-HU", "hu",
              "id-ID", "id",
              "it-IT", "it",
              "lv-LV", "lv",
              "lt-LT", "lt",
              "ms-MS", "ms",
              "no-NO", "no",
              "pl-PL", "pl",
              "pt-PT", "pt",
              "ro-RO", "ro",
              "ru-RU", "ru",
              "sr-SR", "sr",
              "zh-CN", "zh",
              "sk-SK", "sk",
              "sl-SL", "sl",
              "es-ES", "es",
              "sv-SV", "sv",
              "tl-TL", "tl",
              "th-TH", "th",
              "zh-TW", "zh-tw",
              "tr-TR", "tr",
              "uk-UK", "uk",
              "ur-UR", "ur",
              "vi-VI", "vi"
      };
      for (int i=0;i<map.length;i+=2) {
        if (locale.equals(map[i])) return map[i+1];
      }
      return locale;
  }
  /**
   * Sum of the widths of each character; null gives 0.
   */
  public static int stringWidth(String str, Font font)
  {
      int width = 0;

      if (str == null) return 0;

      for (int i=0; i < str.length(); i++) {
          width+= font.charWidth(str.charAt(i));
      }
      return width;
  }
  /**
   * Width of the widest single character; wrapText uses it to reject widths too narrow for any
   * character.
   */
  public static int maxCharWidth(String str, Font font)
  {
      int width = 0;

      if (str == null) return 0;

      for (int i=0; i < str.length(); i++) {
          if(width < font.charWidth(str.charAt(i))) {
              width = font.charWidth(str.charAt(i));
          }
      }
      return width;
  }
  /**
   * Splits text into lines no wider than width, preferring to break at a newline or one of the
   * characters in charArray and breaking inside a word only when no such point fits. Lines are
   * first joined with newlines in newStr while returnCounter counts them, then cut apart at the
   * end. A width narrower than the widest character, or text of zero width, yields one empty line.
   */
  public static String[] wrapText(String sourceStr, Font font, int width)
  {                
    int textWidth = stringWidth(sourceStr, font);
    String workStr = "";
    if(width < maxCharWidth(sourceStr, font) || textWidth == 0) {
      String[] returnArray = {workStr};
      return returnArray;
    }        
    char[] charArray = {'\n', ' ', ',','?', '-',':',';', '/','\"','!'};
    String newStr = "";
    int stringWidth = 0;
    int lastSpace = -1;
    int startIndex = 0;
    int returnCounter = 0;        
    int tempWidth = 0;
    int skipIndex = -1;
    int lastWidthOkIndex = 0;
    for(int i = 0; i < sourceStr.length(); i++) {            
      // An explicit newline ends the line, and a space directly after it is skipped.
      if(sourceStr.charAt(i) == '\n' && i != sourceStr.length() - 1 && stringWidth <= width) {
        newStr = newStr + sourceStr.substring(startIndex, i) + "\n";
        returnCounter++;
        startIndex = i + 1;                
        if(sourceStr.charAt(i + 1) == ' ' && i + 1 != sourceStr.length() - 1) {
          i = i + 2;
          startIndex = i;                    
        }            
        lastSpace = -1;
        stringWidth = font.charWidth(sourceStr.charAt(i));
        if(stringWidth <= width && skipIndex == -1)
          lastWidthOkIndex = i;
      } else {            
        stringWidth += font.charWidth(sourceStr.charAt(i));
        if(skipIndex == -1)
          tempWidth += font.charWidth(sourceStr.charAt(i));
        if(stringWidth <= width && skipIndex == -1)
          lastWidthOkIndex = i;            
        if(stringWidth > width && i == sourceStr.length() - 1)
          skipIndex = i;            
        // A line is cut when it is over twice the width, over the width with no break point seen,
        // or when the last character overflowed; with a break point it cuts there if that piece
        // fits, otherwise after the last character that fitted.
        if(stringWidth > width * 2 || (stringWidth > width && lastSpace == -1) || skipIndex != -1) {                
          String lineStr;
          if(lastSpace != -1) {                    
            if(startIndex == lastSpace) {
              lastWidthOkIndex++;
              lineStr = newStr + sourceStr.substring(startIndex, lastWidthOkIndex);
              startIndex = lastWidthOkIndex;
              i = lastWidthOkIndex;
            } else if (lastSpace < startIndex) {
              lineStr = newStr + sourceStr.substring(lastSpace, startIndex);
              lastSpace = lastSpace + 1;                
            } else {
              if(skipIndex != -1 && sourceStr.charAt(skipIndex) == ' ' && tempWidth - font.charWidth(' ') <= width)
                tempWidth -= font.charWidth(' ');
              if(tempWidth <= width) {
                lastSpace++;
                lineStr = newStr + sourceStr.substring(startIndex, lastSpace);
                startIndex = lastSpace;
                i = lastSpace;
              } else {
                lastWidthOkIndex++;
                lineStr = newStr + sourceStr.substring(startIndex, lastWidthOkIndex);
                startIndex = lastWidthOkIndex;
                i = lastWidthOkIndex;
              }
            }
                
            lastSpace = -1;
            skipIndex = -1;
            lastWidthOkIndex = 0;
            tempWidth = 0;
          } else {
            lineStr = newStr + sourceStr.substring(startIndex, i);
            startIndex = i;                    
          }
          // A space at the start of the new line is skipped.
          if(sourceStr.charAt(i) == ' ' && i != sourceStr.length() - 1) {
            i = i + 1;
            startIndex = i;                    
          }
          stringWidth = font.charWidth(sourceStr.charAt(i));
          if(stringWidth <= width && skipIndex == -1)
            lastWidthOkIndex = i;
          newStr = lineStr + "\n";
          returnCounter++;
        }            
      }            
      // Records break points while the line still fits; one seen after the line overflowed is kept
      // in skipIndex instead.
      if(i != sourceStr.length() - 1)  
      for(int j = 0; j < charArray.length; j++){
        if(sourceStr.charAt(i) == charArray[j]) {
          if(stringWidth <= width) {                        
            if(sourceStr.charAt(i) == '\n')
              lastSpace = i + 1;
            else
              lastSpace = i;
            tempWidth = 0;
            skipIndex = -1;                        
          } else if(lastSpace != -1) {            
              skipIndex = i;
          }
        }
      }
      // The last character closes the final line.
      if(i == sourceStr.length() - 1) {
        newStr = newStr + sourceStr.substring(startIndex, i + 1);
        returnCounter++;
        newStr = newStr + "\n";
      }
    }        
    // Splits newStr at its newlines into returnCounter lines; newlines beyond that count are
    // ignored.
    String[] returnStrArray = new String[returnCounter];
    int s_count = 0;
    int a_index = 0;
    for(int i = 0; i < newStr.length(); i++) {
      if(newStr.charAt(i) == '\n' && a_index < returnStrArray.length) {
        returnStrArray[a_index] = newStr.substring(s_count, i);
        s_count = i + 1;
        a_index++;
      }
    }
    return returnStrArray;
  }
  public String getFileName(String saddr){
	  	if(saddr != null){
	  		String sourcePath= PicUp.stripFileUrl(saddr);
		    int delimiter=sourcePath.lastIndexOf('/');
		    if(delimiter>=0) return sourcePath.substring(delimiter+1);
		    return sourcePath;
	  	}
	  return null;
	}  
  public static String toFileUrl(String path){
	  if(path == null) return null;
	  String temp = path.replace('\\', '/');
	  if(!temp.startsWith("file:///"))
		  temp = "file:///"+temp;
	  return temp;
  }
  /**
   * Reverse of toFileUrl: removes a leading file URL prefix and turns backslashes into slashes.
   */
  public static String stripFileUrl(String path){
    if(path == null)return null;
    String returnStr = path;
    if(path.startsWith("file:///")){
    	returnStr = path.substring("file:///".length());
    }
    return returnStr.replace('\\', '/'); 
  }
  /**
   * Any failure to open or query the file counts as absent.
   */
  public static boolean fileExists(String path){
	  boolean result = false;
	  try {				
          FileConnection file = (FileConnection)Connector.open(path);
          result = file.exists();
          file.close();
      } catch(Exception e) {
      }
	  return result;
  } 
  /**
   * Nearest-neighbour scaling with ratios in percent. A negative target size is derived from the
   * other one to keep the aspect ratio, and both negative return null. Example: 640x480 to width
   * 320 and height -1 gives xRatio 200 and height 48000/200 = 240.
   */
  public static Image scaleImage(Image image, int targetWidth,
          int targetHeight)
  {
	  if(targetWidth < 0 && targetHeight < 0) return null;
	  int xRatio = (image.getWidth()*100)/targetWidth;
	  int yRatio = (image.getHeight()*100)/targetHeight;	  
	  if(targetWidth < 0) {
		  targetWidth = (image.getWidth()*100)/yRatio;
		  xRatio = (image.getWidth()*100)/targetWidth;
	  }else if(targetHeight < 0) {
		  targetHeight = (image.getHeight()*100)/xRatio;
		  yRatio = (image.getHeight()*100)/targetHeight;
	  }
	  Image img = Image.createImage(targetWidth, targetHeight);
	  Graphics g = img.getGraphics();
	  g.setColor(0x00000000);
	  g.fillRect(0, 0, targetWidth, targetHeight);
	  // copies one source pixel per target pixel by shifting the source under a 1x1 clip
	  int sourceX = 0;
	  // sourceX moves left by stepX each column, so target column c shows source column
	  // c*xRatio/100; example: with ratio 200, column 3 has sourceX -300, the image is drawn at x
	  // -3 and source pixel 6 falls under the clip.
	  int stepX = xRatio-100;
	  int stepY = yRatio-100;
	  for(int column = 0; column < targetWidth; column++) {
		  int sourceY = 0;
		  for(int row = 0; row < targetHeight; row++) {
			  g.setClip(column, row, 1, 1);			  
			  g.drawImage(image, sourceX/100, sourceY/100, 0);	
			  sourceY -= stepY;
		  }
		  sourceX -= stepX;
	  }
	  return img;
  }
  /**
   * Reads a whole file into memory, sized by fileSize; a missing file or any read error returns
   * null. The stream and the connection are both closed in finally.
   */
  public static byte[] readFileBytes(String imageName)
  {
      FileConnection   imageFile=null;
      DataInputStream imageStream=null;
      byte[]      data=null;
      try {
          imageFile = (FileConnection)Connector.open(imageName,Connector.READ);
          if (!imageFile.exists()) {
              imageFile.close();
              return null;
          }
          data=new byte[((int)imageFile.fileSize())];
          imageStream=imageFile.openDataInputStream();
          imageStream.readFully(data);
      } catch (Exception e) {
          return null;
      } finally {
      if (imageStream!=null) {
          try {
              imageStream.close();
          } catch (Exception e) {}
      }
      if (imageFile!=null) {
          try {
            imageFile.close();
          } catch (Exception e) {}
      }
      }
      return data;
  }
  /**
   * Opens a picture by path or file URL and decodes it, scaling to width x height when transform
   * is set; returns null when the file is missing or decoding fails.
   */
  public static Image loadImage(String imageName,boolean transform, int width, int height)
  {
      if (!fileExists(toFileUrl(imageName))) return null;	
      String    sourceName=PicUp.stripFileUrl(imageName);
      FileConnection imageFile=null;
      InputStream stream=null;
      try {
        Image returnValue=null;
        imageFile=(FileConnection)Connector.open("file:///"+sourceName,Connector.READ);
        if (imageFile.exists()) {
          stream=imageFile.openInputStream();
          returnValue=Image.createImage(stream);
          if (transform)
        	returnValue=scaleImage(returnValue, width, height);
        }
        return returnValue;
      } catch (Exception e) {
        return null;
      } finally {
        try {
          if (imageFile!=null) imageFile.close();
          if (stream!=null) stream.close();
        } catch (Exception e) {}
      }
  }
}
