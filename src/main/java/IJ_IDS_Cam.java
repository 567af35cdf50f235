/*
 * Runs an ImageJ plugin that opens an IDS uEye camera through the native ueye_api library, loaded
 * with JNA, shows its live frames in an ImageJ image and records them into stacks. run() first
 * calls loadDefaultValues, then Init, which loads the library, checks the DLL version, lets the
 * user pick a camera and queries its capabilities, and then showInitDialog. It then sets binning,
 * colour mode, image memory, pixel clock and auto parameters, builds the Swing control dialog and
 * loops, waiting for a camera event and copying the camera buffer into the image pixels. The Swing
 * and key listeners change camera settings while the loop runs and share plain fields with it,
 * such as AOI_rect, dblFPS, bsav and SPACE. Close tears the camera down once and stores settings
 * through Prefs.
 */
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance is both the plugin entry point and the listener for its own sliders, text fields,
 * check boxes, keys and image events. The listener methods run on the AWT event thread while run()
 * keeps looping on the thread that called it, so the two sides communicate only through fields.
 */
public class IJ_IDS_Cam implements PlugIn, KeyListener, ChangeListener, ActionListener, ItemListener, ImageListener {
	/**
	 * Controls the extra log lines; it is loaded from and saved to Prefs and can be changed in the
	 * init dialog.
	 */
	boolean debug=true;
	ImageWindow win;
	ImageCanvas canvas;

    String sVer="IDS Cam Control ver. 1.3";
    
    String sCop="Copyright © 2015-2018 J.DOE - R.ROE";

	/**
	 * Singly linked list of cameras filled by GetCameraList, appended at the tail through last and
	 * read by position for the camera chooser; it only grows, and first stays null until the first
	 * add.
	 */
	public static class CAMLIST {

		// Class element
	    public static class CAMINFO {
	    	public int camID;
	    	public int devID;
	    	public int sensorID;
	    	public boolean inUse;
	    	public String SerNo;
	    	public String Model;
	    	/**
	    	 * Link to the following camera, null on the tail node.
	    	 */
	    	public CAMINFO next;
	    	
	    	// Constructor
	    	CAMINFO(int camID, int devID, int sensorID, boolean inUse, String SerNo, String Model) {
	    		this.camID= camID; this.devID= devID; this.sensorID= sensorID; this.inUse= inUse;
	    		this.SerNo= SerNo;
	    		this.Model= Model;
	    		
	    		this.next= null;
	    	}
	    }

	    /**
	     * Head of the list; isEmpty tests it, and both getters start their walk here.
	     */
	    protected CAMINFO first;
	    /**
	     * Meaningful only once first is set; add writes through it only when the list is not
	     * empty.
	     */
	    protected CAMINFO last;
	    
	    // Constructor
	    public CAMLIST() {
	    	first= null;
	    }

	    // Test if the list is empty
	    public boolean isEmpty () {
	    		return first == null;
	    }

	    // Add in a list, at the last position
	    public void add(int camID, int devID, int sensorID, boolean inUse, String serNo, String model) {
	    	// An empty list makes the new node the head; otherwise the node is linked after the
	    	// current tail, and both cases then make it the new tail.
	    	CAMINFO p= new CAMINFO(camID, devID, sensorID, inUse, serNo, model);
	        if (isEmpty ())
	            first = p;
	        else
	            last.next = p;
	        last = p;
	    }
	    
	    // Get string presentation
	    public String getString(int n) {
	    	// Walks n links from the head and returns "error" instead of throwing when the index
	    	// passes the tail. With three cameras, n=2 stops on the third node, while n=3 finds
	    	// the third node's link null. Model, serial and state are joined with no separator,
	    	// and the strings keep any padding bytes they were built with.
	    	CAMINFO current= first;
	        while (n!=0){
	        	if(current.next == null)
	        		return "error";
	            current = current.next;
	            n--;
	        }
	        if(current!=null)
	        	return " "+current.Model+current.SerNo+(current.inUse? "in use":"ready");
	        else
	        	return "error";
	    }
	    
	    // get devID
	    public int getDevID(int n) {
	    	// Same walk as getString, returning 0 for an index past the tail, or for n=0 on an
	    	// empty list, instead of a device id.
	    	CAMINFO current= first;
	        while (n!=0){
	        	if(current.next == null)
	        		return 0;
	            current = current.next;
	            n--;
	        }
	        if(current!=null)
	        	return current.devID;
	        else
	        	return 0;
	    }
	    
	}

    /**
     * Values passed to the native library or compared with its results. The binning flags are bit
     * masks tested with & against the supported-mode word from is_SetBinning; each has the same
     * value as the subsampling flag of the same factor, which lets showInitDialog test subsampling
     * support with the binning masks.
     */
    public static final int IS_SUCCESS=    0;
    public static final int IS_NO_SUCCESS = -1;
    public static final int IS_GET_BINNING= 0x8000; // 32768
    public static final int IS_GET_SUPPORTED_BINNING= 0x8001;
    public static final int IS_BINNING_2X= 0x0003;
    public static final int IS_BINNING_3X= 0x0030;
    public static final int IS_BINNING_4X= 0x000C;
    public static final int IS_BINNING_5X= 0x00C0;
    public static final int IS_BINNING_6X= 0x0300;
    public static final int IS_BINNING_8X= 0x0C00;
    public static final int IS_BINNING_16X=0x3000;
    /**
     * Same values as the binning query commands, used with is_SetSubSampling.
     */
    public static final int IS_GET_SUBSAMPLING=          0x8000;  // 32768
    public static final int IS_GET_SUPPORTED_SUBSAMPLING=0x8001;// 32769
    public static final int IS_SUBSAMPLING_2X= 0x0003;
    public static final int IS_SUBSAMPLING_4X=0x000C;
    public static final int IS_SUBSAMPLING_3X=    0x0030;
    public static final int IS_SUBSAMPLING_5X=    0x00C0;
    public static final int IS_SUBSAMPLING_6X=0x0300;
    public static final int IS_SUBSAMPLING_8X=    0x0C00;
    public static final int IS_SUBSAMPLING_16X=   0x3000;
    /**
     * setCM takes one of these; showInitDialog picks the SENSOR_RAW variant for each mono depth
     * because b_LUT stays false there.
     */
    public static final int IS_CM_SENSOR_RAW8= 11;
    public static final int IS_CM_MONO8=  6;
    public static final int IS_CM_SENSOR_RAW10	= 33;	// 	Sensor RAW10 
    public static final int IS_CM_MONO10	= 34;	// 	Mono 10 bits
    public static final int IS_CM_MONO12	= 26;	// 	Mono 12 bits
    public static final int IS_CM_SENSOR_RAW12	= 27;	// 	Sensor RAW12  
    public static final int IS_CM_MONO16	= 28;	// 	Mono 16 bits   
    public static final int IS_CM_SENSOR_RAW16	= 29;  //	Sensor RAW16       
    public static final int IS_CM_BGRA8_PACKED=128;
    public static final int IS_CM_RGBA8_PACKED=0;
    public static final int IS_SET_EVENT_FRAME=2;
    /**
     * Commands for is_SetAutoParameter; the GET forms fill the first DoubleByReference argument,
     * as setAutoGain does when reading the auto gain state.
     */
    public static final int IS_SET_AUTO_REFERENCE=    0x8000; // 32768
    public static final int IS_GET_AUTO_REFERENCE=    0x8001; // 32769
    public static final int IS_SET_ENABLE_AUTO_GAIN=             0x8800; // 34816
    public static final int IS_GET_ENABLE_AUTO_GAIN=             0x8801; // 34817
    public static final int IS_SET_ENABLE_AUTO_SHUTTER=          0x8802; // 34818
    public static final int IS_SET_ENABLE_AUTO_WHITEBALANCE=     0x8804; // 34820
    public static final int IS_SET_ENABLE_AUTO_FRAMERATE=        0x8806; // 34822
    public static final int IS_SET_ENABLE_AUTO_SENSOR_GAIN=      0x8808; // 34824
    public static final int IS_SET_ENABLE_AUTO_SENSOR_SHUTTER=   0x8810; // 34832
    public static final int IS_SET_ENABLE_AUTO_SENSOR_GAIN_SHUTTER= 0x8812; // 34834
    public static final int IS_SET_ENABLE_AUTO_SENSOR_FRAMERATE=    0x8814; // 34836    
    public static final int IS_SET_ENABLE_AUTO_SENSOR_WHITEBALANCE= 0x8816; // 34838
    /**
     * Init ORs this bit into the device id taken from the camera list before storing it in pHIDS
     * for is_InitCamera.
     */
    public static final int IS_USE_DEVICE_ID=32768;

    /**
     * Native binding set by Init; every camera call goes through it and passes the handle held in
     * pHIDS.
     */
    UEYE ueye;
    ImagePlus imp;
    ImageProcessor ip;
    /**
     * Stack for recording, replaced at each recording start; the loop appends one cropped slice
     * per frame while bsav is set.
     */
    ImageStack ist;
    /**
     * Event handle that run() creates and registers with the driver on Windows and waits on each
     * loop pass; on other systems it stays an empty handle and is_WaitEvent is used instead.
     */
    WinNT.HANDLE hEvent;

    /**
     * JNA maps each method by name onto a function of the loaded native library. IntByReference,
     * DoubleByReference and Pointer arguments are buffers that the native code reads or fills in
     * place, so their values must be read after the call.
     */
    public interface UEYE extends Library {
    	
    	int is_GetDLLVersion();
    	int is_GetUsedBandwidth(int hCam);

    	int is_GetNumberOfCameras(IntByReference pNumCam);

    	int is_InitCamera    (IntByReference  phCam,     Pointer hWnd     );
        int is_ExitCamera	 (int	  hCam		);
    	int is_StopLiveVideo (int	  hCam,		int	wait		);        
    	int is_FreezeVideo   (int	  hCam,		int	wait		);
    	int is_ImageFormat	 (int hCam, int nCommand, Pointer pParam , int nSizeOfParam);
    	int is_GetColorDepth(		int   hCam,		IntByReference pnCol,	IntByReference	pnColMode	);
    	int is_SetColorMode (  int hCam,     int nMode);
    	int is_PixelClock   ( int hCam,     int nCommand,    Pointer pParam, int cbSizeOfParam);
    	int is_SetImageMem  ( int hCam,     Pointer pMem, int id );
    	int is_SetBinning( int hCam, int nMode);
    	int is_SetSubSampling( int hCam, int nMode);    	
    	int is_GetBusSpeed(int hCam);
    	int is_Configuration(int	hCam,Pointer	pParam,	int	nSizeOfParam);
    	int is_SetHWGainFactor(int hCam,int nMode,	int	nMaster);  
    	int is_SetAutoParameter(	int		hCam,		int	nCommand,	DoubleByReference pval1,		DoubleByReference	pval2);
    	int is_SetGainBoost(int hCam, int nMode);
    	int is_ResetToDefault (         int hCam);
    	int is_CaptureVideo( int hCam, int wait);
    	int is_SetDisplayMode( int hCam, int mode);    
    	int is_SetFrameRate     ( int   hCam,     double FPS,      DoubleByReference newFPS );
    	int is_Exposure         ( int   hCam,     int   nCommand,  Pointer pParam, int cbSizeOfParam);
    	int is_GetFrameTimeRange(int	hCam,	DoubleByReference	pMin,	DoubleByReference	pMax,	DoubleByReference	pIntervall);
    	int is_GetFramesPerSecond(  int hCam,     DoubleByReference fps );       
    	int is_SetImageSize(	int		hCam,		int	nWidth,  	int	nHeight);

    	int is_AOI(	int		hCam,		int	nCommand,  	    Pointer pParam,      int nSizeOfParam);
    	int is_GetSensorInfo( int		hCam,		SENSORINFO.ByReference pInfo);
    	
    	/**
    	 * Takes a raw byte buffer whose layout GetCameraList builds and parses by hand instead of
    	 * a structure.
    	 */
    	int is_GetCameraList(byte[] pCamList);
    	long is_CameraStatus (int nCameraID, int nInfo, long ulParam);
    	int is_GetCameraInfo   (int   nCameraID,   CAMINFO.ByReference pInfo);
    	
    	// MEMORY Image Allocation for LIVE acquistion
    	int is_AllocImageMem	(int		hCam, 	int		width, 	int		height,		int		bitspixel, PointerByReference	ppcImgMem, IntByReference	pid);
    	int is_SetAllocatedImageMem(int		hCam, 	int		width, 	int		height,	int		bitspixel, ByteByReference	pcImgMem,	IntByReference	pid);        
    	int is_FreeImageMem(int		hCam, 	Pointer		pcImgMem, int	id);

    	int is_WaitForNextImage(int hCam, int timeout, PointerByReference ppcMem, IntByReference pid);	

    	int is_IO           ( int  hCam, int nCommand, Pointer pParam, int cbSizeOfParam);
    	
	    // Windows event - Register the active event
    	int is_InitEvent(int hCam,WinNT.HANDLE hEv,int  nWhich);
    	
    	// Wait for an event (non-Windows)
		int is_WaitEvent(int hCam,int  which,int  timeout);
		
		// Enable / Disable / Exit an event
		int is_EnableEvent(int hCam, int nEvent);
		int is_DisableEvent(int hCam, int nEvent);
    	int is_ExitEvent (  int  hCam, int nEvent);
    			
    		
    	/**
    	 * Two-int structure whose getFieldOrder fixes the native order. In this code it is mainly
    	 * a holder: set_AOI_Size and get_AOI_Size copy its fields through an 8-byte Memory block
    	 * instead of passing the structure itself.
    	 */
    	public static class IS_SIZE2D extends Structure {
	        public static class ByReference extends IS_SIZE2D implements Structure.ByReference {}
	        public int	Width;
	        public int 	Height;
			@Override
	        protected List getFieldOrder() {
	                    return Arrays.asList(new String[]{"Width","Height"});
	        }
	    }

	    /**
	     * Four ints in x, y, cx, cy order; set_AOI_Rect copies them into a 16-byte block in the
	     * same order, and stateChanged and keyPressed fill one in pixels before sending it.
	     */
	    public static class RECT extends Structure {
	        public static class ByReference extends RECT implements Structure.ByReference {}
	        public int x;
	        public int y;
	        public int cx;
	        public int cy;
			@Override
	        protected List getFieldOrder() {
	                    return Arrays.asList(new String[]{"x","y","cx","cy"});
	        }
	    }

        /**
         * Layout declared for is_GetCameraInfo; the fixed lengths of the byte arrays set how many
         * bytes JNA marshals for each text field.
         */
        public static class CAMINFO extends Structure {
	        public static class ByReference extends CAMINFO implements Structure.ByReference {}
	        public byte[] strSerNo= new byte[12];
	        public byte[] strID= new byte[20];
	        public byte[] strVersion= new byte[10];
	        public byte[] strDate= new byte[12];
	        public byte Select;
	        public byte Type;
	        public byte[] Reserved= new byte[8];
	        
			@Override
	        protected List getFieldOrder() {
	                    return Arrays.asList(new String[]{"strSerNo","strID","strVersion","strDate","Select","Type","Reserved"});
	        }
	     }
	    
        /**
         * Filled by is_GetSensorInfo in Init. JNA lays the fields out in the listed order and maps
         * each Java boolean to a 4-byte native int, so changing a type or an array length moves
         * every later field.
         */
        public static class SENSORINFO extends Structure {
	        public static class ByReference extends SENSORINFO implements Structure.ByReference {}
	        public short	SensorID;
	        public byte[] strSensorName= new byte[32];
	        public byte 	nColorMode;
	        public int 	nMaxWidth;
	        public int 	nMaxHeight;
	        public boolean bMasterGain;
	        public boolean bRGain;
	        public boolean bGGain;
	        public boolean bBGain;
	        public boolean bGlobShutter;
	        public short	wPixelSize;
	        public byte 	nUpperLeftBayerPixel;
	        public byte[] 	Reserved= new byte[13];
	        
			@Override
	        protected List getFieldOrder() {
	                    return Arrays.asList(new String[]{"SensorID","strSensorName","nColorMode","nMaxWidth","nMaxHeight","bMasterGain","bRGain","bGGain","bBGain","bGlobShutter","wPixelSize","nUpperLeftBayerPixel","Reserved"});
	        }
	     }
	    
    }
    
    /**
     * True from a successful Init until Close. The acquisition loop runs while it is set, and
     * Close uses it so that the camera teardown runs once.
     */
    boolean Active= false;
    /**
     * COM interface thread, created in run() only when syncSupp is set, and reset to null if its
     * port does not start within three seconds.
     */
    listenCOM sync=null;
    /**
     * Cleared by showInitDialog when the listenCOM class cannot be loaded, and by run() when the
     * port fails; every sync action in the loop is guarded by it.
     */
    boolean syncSupp;
    boolean RTSsync=false;
    int comPort=1;
    
	/**
	 * run() makes exactly one of these alias the pixel array of ip, chosen by uBytesPerPixel; the
	 * loop copies camera memory straight into it, so the displayed image changes in place.
	 */
	byte[] pix8;
	short[] pix16;
	int[] pix32;

	boolean console= false;
    String st;

    int NumCam=-1;
    int MaxWidth= -1;
    int MaxHeight= -1;
    /**
     * Divisors of the sensor size; run() sets both to setDiv once the driver reports the requested
     * binning or subsampling mode.
     */
    int vDiv=1; 	// Vertical divider
    int hDiv=1;  	// Horizontal divider
    
    String ModelName;

    /**
     * Set to 2 or 3 from the bus speed in Init and shown by getSpeed; an unrecognised speed leaves
     * 0.
     */
    int usb= 0;
    int setCM= IS_CM_MONO8;
    String stCM= "8-bit Black";
    int bitspixel= 8;
    /**
     * Bytes per pixel, computed as (bitspixel+7)/8: 8 bits gives 1, 10 to 16 bits give 2 and 32
     * bits gives 4. It selects the pixel array and scales copy offsets and memory estimates.
     */
    int uBytesPerPixel;
    /**
     * Pixel count of the current AOI; it is the copy length for a full-width frame and feeds
     * getSpeed.
     */
    int uImageSize;
    boolean AOIsupp=false;
    
    /**
     * Supported-mode bit masks read in Init, -1 until then; showInitDialog offers binning or
     * subsampling choices only when the mask is above zero.
     */
    int binningMode= -1;
    int binningSupp=-1;
    
    int subSamplingMode= -1;
    int subSamplingSupp=-1;
    
    boolean boostGainSupp=false;
    boolean boostGain=false;
    boolean color=false;
    
    /**
     * Number of supported factors counted in Init; showInitDialog sizes its choice arrays as this
     * count plus one slot for x1.
     */
    int Nbinning= 0;
    int NsubSampling= 0;
    int setBinning=0;
    int setsubSampling=0;
    /**
     * Total reduction factor: the binning factor times the subsampling factor, so x2 binning with
     * x4 subsampling gives 8. It becomes vDiv and hDiv and scales the calibration.
     */
    int setDiv=1;
    /**
     * Counts Multi-snap images so that each later snap gets a distinct title before it is
     * concatenated.
     */
    int nImage=0;
    
    private int gain= 200;
    private int Rgain=142;
    private int Ggain= 104;
    private int Bgain= 375;
    
    /**
     * Calibration per pixel at x1; run() multiplies it by setDiv for the live image, and Close
     * divides it back out before saving.
     */
    double calib=1.0;
    String unit="micron";
    boolean calibChanged= false;
    boolean autoGain=true;
    boolean bHide=false;
    boolean autoShutter=true;
    boolean autoWB=false;
    /**
     * With this set, Init opens the camera chooser only when two or more cameras exist; otherwise
     * it opens whenever one is found.
     */
    boolean ListCam=false; // if true don't displays Camera list if only one
    boolean bSync= false;
    boolean bplay=true;
    /**
     * True while a recording fills ist; toggled by startRecording with the R or V key, or by a CTS
     * pulse.
     */
    boolean bsav=false;      
    
    /**
     * Options from the sync dialog: the cb_ fields are its check boxes, while cbi_rts and cbi_led
     * are indices into its RTS and LED choice lists.
     */
    boolean cb_sync=true;
    boolean cb_top=true;
    boolean cb_vidAcq=false;
    boolean cb_snap=false;
    boolean cb_proto=false;
    int proto_periode=10;
    int delay=0;
    boolean cb_beep=true;
    
    boolean cb_dtr=false;
    /**
     * RTS mode: 1 toggles RTS on every loop pass, 2 on every DSR pulse, and 3 drives it around
     * recording.
     */
    int cbi_rts=0;
    int cbi_led=0;
    boolean cb_syncbip=false;
    
    /**
     * Numbers the video windows opened when a recording ends.
     */
    int nVideo=0;
    int expFPS=25;
    /**
     * Native int holding the current pixel clock; showControlDialog reads it before building the
     * slider, and the pixel clock slider writes it.
     */
    IntByReference pPxlClk= new IntByReference();
    /**
     * Native list of discrete pixel clocks, four bytes each, filled in run() only when the driver
     * reports no clock increment; it stays null when the clock is a range, and stateChanged then
     * uses slider values as they are.
     */
    Pointer arrayClock;
    /**
     * Pixel clock bounds and increment read in run(); minClock and maxClock bound the clock
     * slider.
     */
    int maxClock;
    int minClock;
    int incClock;
    int nbInc;
    
    /**
     * Oldest accepted library version, 4.6; Init refuses anything below it.
     */
    static int DLL_VER_MAJOR = 4;
    static int DLL_VER_MINOR = 6;
    
    /**
     * Camera handle holder: before is_InitCamera it holds the chosen device id with
     * IS_USE_DEVICE_ID, or 0 when the chooser was skipped, and the native call may rewrite it.
     * Every later call passes pHIDS.getValue().
     */
    IntByReference pHIDS;
    /**
     * ppcImgMem receives the address of the image memory from is_AllocImageMem and pid its id;
     * pcImgMem caches that address for the loop's reads, and Close frees the memory with the
     * address and the id.
     */
    PointerByReference ppcImgMem;
    Pointer pcImgMem;
    IntByReference pid;
    
    /**
     * Constant 1.0 and 0.0 arguments for is_SetAutoParameter, set in Init before any auto call;
     * disable also fills the unused second parameter.
     */
    DoubleByReference enable=new DoubleByReference();
    DoubleByReference disable=new DoubleByReference();
    /**
     * Last measured frame rate, refreshed from the loop; it converts between image counts and
     * seconds and sets the length of the sync countdowns.
     */
    DoubleByReference dblFPS=new DoubleByReference();
    
    /**
     * Auto skip-frames range read in showControlDialog; stateChanged sends expFPS/10 only when it
     * lies strictly between them.
     */
    int Skip_Frame_max;
    int Skip_Frame_min ;
    
    /**
     * Image size after binning and subsampling; the live image, the camera memory and the AOI
     * clipping all use it.
     */
    UEYE.IS_SIZE2D ImgSize;
    /**
     * Current AOI in image pixels. It starts as the whole image and is replaced by the AOI
     * sliders; the loop, recording, snapshots and the Z key all read it.
     */
    UEYE.RECT AOI_rect;
    
    /**
     * AOI position and size steps and minimums read from the driver in run(); the AOI sliders
     * count in these steps, so they must be set before showControlDialog.
     */
    UEYE.IS_SIZE2D AOI_pos_inc;
    UEYE.IS_SIZE2D AOI_size_inc;
    UEYE.IS_SIZE2D AOI_pos_min;
    UEYE.IS_SIZE2D AOI_size_min;
    /**
     * Images left to record: 0 after the recording dialog is cancelled, -1 once a recording ends,
     * and counted down by the loop while recording.
     */
    long MaxImage;
    /**
     * Recording start time in microseconds; each slice label ends with the time elapsed since it.
     */
    long StartTime;
    boolean end = false;
    /**
     * Set by keyPressed and handled and cleared by the loop on its next pass, but only inside the
     * sync block, so without the COM interface nothing reads it.
     */
    boolean SPACE=false;
	private static String OS = System.getProperty("os.name").toLowerCase();
	public static boolean isWindows() {
		return (OS.indexOf("win") >= 0);
	}
    
	/**
	 * Used to probe for the listenCOM class by name; any Throwable, including a class that fails
	 * to load or initialise, counts as absent.
	 */
	public static boolean isPresent(String className) {
		  try {
		    Class.forName(className);
		    return true;
		  } catch (Throwable ex) {
		    return false;
		  }
	}			
	
	String LOOKANDFEEL = "Nimbus";

	/**
	 * Queued on the Swing event thread: it installs the first installed look and feel whose name
	 * equals LOOKANDFEEL and keeps the current one when none matches or installing throws.
	 */
	private void initLookAndFeel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
						if(debug) Display(info.getName()) ;
						if (LOOKANDFEEL.equals(info.getName())) {
							UIManager.setLookAndFeel(info.getClassName());
							return;
						}
					}
				} catch (Exception e) {
				}
			}
		});

	}

    /**
     * Each slider has a text-field twin; addSlider wires both to this object so that typing in the
     * field moves the slider and moving the slider rewrites the field.
     */
    protected JSlider sl_gain;
	protected JSlider sl_expFPS ;
	protected JSlider sl_pxlclk;
	protected JSlider sl_expTime ;
	
	protected JSlider sl_AOIX;
	protected JSlider sl_AOIY;
	protected JSlider sl_AOICX;
	protected JSlider sl_AOICY;

	protected JSlider sl_brightRef;
	
	protected JSlider sl_image;
	protected JSlider sl_time;
	
	protected JTextField lb_gain ;
	protected JTextField lb_expFPS;
	protected JTextField lb_pxlclk;
	protected JTextField lb_expTime;
	
	protected JTextField lb_AOIX, lb_AOIY;
	protected JTextField lb_AOICX, lb_AOICY;		
	protected JTextField lb_brightRef;
	protected JTextField lb_image;
	protected JTextField lb_time;
	
    protected JSlider sl_Rgain;
	protected JSlider sl_Bgain;
	protected JSlider sl_Ggain;
	protected JTextField lb_Rgain ;
	protected JTextField lb_Bgain ;
	protected JTextField lb_Ggain ;
	
    protected JCheckBox bxGain;
    protected JCheckBox bxBoost;
    protected JCheckBox bxShutter;
    protected JCheckBox bxHide;
   
	protected JDialog dialog;
	protected JLabel lb_FPS;
	protected JLabel sb_left;
	protected JLabel sb_center;
    protected JButton bt_right;

    /**
     * The start value is clamped to max but not to minV; a default below minV makes the JSlider
     * constructor throw IllegalArgumentException. Ticks fall at a tenth and half of the range, so
     * 1..1000 gives minor ticks every 99 and major every 499. The label and field go into one grid
     * cell and the slider into the next, matching the callers' two-column GridLayout.
     */
    JSlider addSlider(JPanel panel, String Name, JTextField val, int minV,int max, int dflt) {
		JSlider slider= new JSlider(JSlider.HORIZONTAL, minV, max, (dflt<max)?dflt:max);
		slider.setMinorTickSpacing((max-minV)/10);
		slider.setMajorTickSpacing((max-minV)/2);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);

		JPanel ValPanel = new JPanel();
		ValPanel.setLayout(new FlowLayout(FlowLayout.TRAILING, 5, 3));
		Label label = new Label(Name);
		ValPanel.add(label);
		
		val.setHorizontalAlignment(JTextField.CENTER);
		val.setText(""+((dflt<max)?dflt:max));
		val.addActionListener(this);
		ValPanel.add(val);
		
		panel.add(ValPanel);
		panel.add(slider);
		slider.addChangeListener(this);
		return slider;
    }
	
	/**
	 * The check box reports to itemStateChanged, which compares the event source with the returned
	 * reference.
	 */
	public JCheckBox addCheckBox(JPanel panel,String Name,boolean dflt) {
		JCheckBox bxTemp= new JCheckBox(Name,dflt);
		panel.add(bxTemp);
		bxTemp.addItemListener(this);
		return bxTemp;

	}

	/**
	 * Estimates the data rate as bytes per pixel times AOI pixels times expected fps divided by
	 * 900, shown in KB/s up to 10000 and in MB/s above. For 1 byte, 1280x1024 and 25 fps:
	 * 1310720*25/900 = 36408, shown as 36MB/s with the USB generation.
	 */
	protected String getSpeed(){
		int debit= uBytesPerPixel*uImageSize*expFPS/900;
		if(debit>10000)
			return ""+(debit/1000)+"MB/s (USB"+usb+")";
		else
			return ""+(debit)+"KB/s (USB"+usb+")";
	}
	
	/**
	 * Locks and greys a text field while an auto mode drives its slider; a null foreground lets
	 * the field fall back to its inherited colour.
	 */
	protected void TF_enable(boolean b, JTextField TF){
		TF.setEditable(b);
		TF.setForeground((b)?null: Color.LIGHT_GRAY);
	}

	/**
	 * Applies the typed value only when it parses as an int inside the slider's range; otherwise
	 * the field is reset to the slider's value, so on a 1..100 slider "150" or "abc" puts the old
	 * value back. Changing the slider fires stateChanged, which rewrites the field and sends the
	 * value to the camera; an unchanged value sends nothing.
	 */
	private void setSlider(JTextField tf, JSlider sl) {
		String st= tf.getText();
		int oldval=sl.getValue();
		int newval=0;
		try{
			newval= Integer.parseInt(st);
		}catch(NumberFormatException error) {
			tf.setText(""+oldval);
			return;
		}
		int min= sl.getMinimum();
		int max= sl.getMaximum();
		if((newval>=min)&&(newval<=max)){
			if(newval!=oldval)
				sl.setValue(newval);
		}
		else{
			tf.setText(""+oldval);
		}
	}
	
	/**
	 * Enter in a value field goes through setSlider. The image-count and time fields also set each
	 * other through dblFPS and integer truncation: at 25 fps, 4 s gives 100 images and 110 images
	 * give 4 s.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		Object origin= e.getSource();

		if(origin==lb_gain) setSlider(lb_gain, sl_gain);
		
		if(origin==lb_Rgain) setSlider(lb_Rgain, sl_Rgain);
		if(origin==lb_Ggain) setSlider(lb_Ggain, sl_Ggain);
		if(origin==lb_Bgain) setSlider(lb_Bgain, sl_Bgain);

		if(origin==lb_expFPS) setSlider(lb_expFPS, sl_expFPS);
		if(origin==lb_pxlclk) setSlider(lb_pxlclk, sl_pxlclk);
		if(origin==lb_expTime) setSlider(lb_expTime, sl_expTime);
		
		if(origin==lb_AOIX) setSlider(lb_AOIX, sl_AOIX);
		if(origin==lb_AOIY) setSlider(lb_AOIY, sl_AOIY);
		if(origin==lb_AOICX) setSlider(lb_AOICX, sl_AOICX);
		if(origin==lb_AOICY) setSlider(lb_AOICY, sl_AOICY);
		
		if(origin==lb_brightRef) setSlider(lb_brightRef, sl_brightRef);

		// setSlider moves sl_time first; the nested stateChanged from setting sl_image below
		// returns at the reentry guard, so both fields are written here.
		if(origin==lb_time){
			setSlider(lb_time, sl_time);
			int val= (int) (sl_time.getValue()*dblFPS.getValue());
			lb_image.setText(""+val);
			sl_image.setValue(val);
		}
		if(origin==lb_image){
			setSlider(lb_image,sl_image);
			int val= (int) (sl_image.getValue()/dblFPS.getValue());
			lb_time.setText(""+val);
			sl_time.setValue(val);
		}
		
		// bt_right gets this listener only when syncSupp is set. GenericDialog returns values in
		// the order fields were added, so adding, removing or moving a field above needs the same
		// change in the reads below.
		if(origin==bt_right) {
			GenericDialog gd = new GenericDialog("Set sync options");
			gd.setInsets(5, 5, 0); gd.addMessage("DSR IN pulse");
				gd.setInsets(0, 20, 0); gd.addCheckbox("Add metadata \"sync\" to image", cb_sync);
				gd.addCheckbox("beep", cb_syncbip);

			gd.setInsets(15, 5, 0);	gd.addMessage("CTS IN pulse");
				gd.addCheckbox("Add metadata \"top\" to image", cb_top);
				gd.addCheckbox("Start/Stop video Acquisition", cb_vidAcq);
				gd.addCheckbox("Take a picture", cb_snap);
				gd.addNumericField("    With a delay of", delay, 0,3,"s");
				gd.addCheckbox("beep", cb_beep);
			
			// Choice order fixes cbi_rts: index 1 toggles RTS each loop pass, 2 each DSR pulse, 3
			// around recording.
			String[] choice1 = new String[4];
			int n=0; choice1[n++] = "do nothing"; choice1[n++] = "switch at  each new image"; choice1[n++] = "switch at  each new sync on DSR"; choice1[n++] = "when recording video";
			gd.setInsets(15, 5, 0);	gd.addChoice("RTS OUT pulse", choice1, choice1[cbi_rts]);

			gd.setInsets(15, 5, 0);	gd.addMessage("DTR OUT pulse");
				gd.addMessage("Add metadata \"mark\" to image when SPACE is pressed");
				gd.addCheckbox("When SPACE is pressed", cb_dtr);
				gd.addCheckbox("Active Proto with SPACE", cb_proto);
				gd.addNumericField("    With a periode of", proto_periode, 0,3,"s");
			
			// Choice order fixes cbi_led: index 1 blinks the LED every loop pass, 2 flashes it on
			// each DSR pulse.
			String[] choice0 = new String[3];
			n=0; choice0[n++] = "do nothing"; choice0[n++] = "each new image"; choice0[n++] = "each sync on DSR";
			gd.setInsets(15, 5, 0);	gd.addChoice("Flash Camera led", choice0, choice0[cbi_led]);

			gd.showDialog();

			cb_sync=gd.getNextBoolean();
			cb_syncbip=gd.getNextBoolean();
			
			cb_top=gd.getNextBoolean();
			cb_vidAcq=gd.getNextBoolean();
			cb_snap=gd.getNextBoolean();
			delay= (int) gd.getNextNumber();
			cb_beep=gd.getNextBoolean();
		
    		cbi_rts = gd.getNextChoiceIndex();
    		
    		cb_dtr=gd.getNextBoolean();
    		cb_proto=gd.getNextBoolean();
			proto_periode= (int) gd.getNextNumber();
			
    		cbi_led = gd.getNextChoiceIndex();
	    	
      }
    }

	/**
	 * Check box changes reach the camera at once. The auto shutter and auto gain boxes lock or
	 * unlock their text fields and call setAutoShutter or setAutoGain with the current exposure
	 * slider value or stored gain.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		Object origin= e.getSource();
		if (origin == bxShutter) {
			autoShutter= bxShutter.isSelected();
			if(autoShutter) TF_enable(false,lb_expTime);
			else TF_enable(true,lb_expTime);
			setAutoShutter(autoShutter,sl_expTime.getValue());
		}
		if (origin == bxGain) {
			autoGain= bxGain.isSelected();
			if(autoGain) TF_enable(false,lb_gain);
			else TF_enable(true,lb_gain);
			setAutoGain(autoGain,gain);
		}
		if (origin == bxHide)
			bHide= bxHide.isSelected();

		// Gain boost is switched only after is_SetGainBoost with 32776 returns the other state:
		// mode 1 is sent only after 0, and mode 0 only after 1, so the same mode is not sent
		// twice.
		if (origin == bxBoost) {
			boostGain= bxBoost.isSelected();
			if(boostGain) {
				if(0==ueye.is_SetGainBoost(pHIDS.getValue(), 32776))
					ueye.is_SetGainBoost(pHIDS.getValue(), 1);
			}
			else {
				if(1==ueye.is_SetGainBoost(pHIDS.getValue(), 32776))
					ueye.is_SetGainBoost(pHIDS.getValue(), 0);
			}
		}
	}
	
	/**
	 * Nesting depth for stateChanged. JSlider.setValue fires its ChangeEvent synchronously, so a
	 * slider set from inside stateChanged re-enters it; the nested call returns at once and the
	 * image and time sliders do not keep setting each other.
	 */
	int reentry=0;

	/**
	 * Each slider change updates its field and sends its value to the camera, then may refresh
	 * dependent settings. A pixel clock or AOI change rereads the fps range (b_FPSupdate), an fps
	 * or clock change rereads the exposure range (b_ETchge), and these plus AOI changes re-apply
	 * the expected fps (b_FPSchge), in that order.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		Object origin= e.getSource();
		boolean b_ETchge=false;
		boolean b_FPSchge=false;
		boolean b_FPSupdate=false;
		
		reentry++;
		if(reentry>1){
			reentry--;
			return;
		}
		// The nested change from setting sl_time returns at the reentry guard, so lb_time is
		// written here directly.
		if (origin == sl_image) {
			lb_image.setText(""+sl_image.getValue());
			int val = (int) (sl_image.getValue()/dblFPS.getValue());
			lb_time.setText(""+val);
			sl_time.setValue(val);
		}
		if (origin == sl_time) {
			lb_time.setText(""+sl_time.getValue());
			int val = (int) (sl_time.getValue()*dblFPS.getValue());
			lb_image.setText(""+val);
			sl_image.setValue(val);
		}
		
		// The brightness reference, 0..255, is sent as the auto reference, and the field shows it
		// as a double.
		if(origin==sl_brightRef) {
			DoubleByReference pval= new DoubleByReference();
			pval.setValue(sl_brightRef.getValue());
			lb_brightRef.setText(""+pval.getValue());
			ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_AUTO_REFERENCE, pval, disable);
		}
		// Manual gain reaches the camera only when auto gain is off; with auto gain on, the loop
		// moves this slider to the camera's value and this guard keeps that value from being sent
		// back.
		if(origin==sl_gain) {
			gain=sl_gain.getValue();
			lb_gain.setText(""+gain);
			if(!autoGain)
				setAutoGain(autoGain,gain);
		}


		// Each colour gain goes to the camera on every slider move and is stored in its field for
		// saveValues.
		if(origin==sl_Rgain) {
			Rgain=sl_Rgain.getValue();
			lb_Rgain.setText(""+Rgain);
			ueye.is_SetHWGainFactor(pHIDS.getValue(), 32773, Rgain);
		}
		if(origin==sl_Ggain) {
			Ggain=sl_Ggain.getValue();
			lb_Ggain.setText(""+Ggain);
			ueye.is_SetHWGainFactor(pHIDS.getValue(), 32774, Ggain);
		}
		if(origin==sl_Bgain) {
			Bgain=sl_Bgain.getValue();
			lb_Bgain.setText(""+Bgain);
			ueye.is_SetHWGainFactor(pHIDS.getValue(), 32775, Bgain);
		}
		if(origin==sl_expFPS) {
			expFPS= sl_expFPS.getValue();
			lb_expFPS.setText(""+expFPS);
			b_ETchge=true;
			b_FPSchge=true;
		} 
		if(origin==sl_pxlclk) {
			// Snaps the slider to the discrete clock list in arrayClock. i is the index of the
			// current clock, and any move up or down jumps to the neighbouring entry. With a list
			// 5, 10, 20 and current 10, moving the slider to 12 gives 20 and moving it to 7 gives
			// 5. The current value must be in the list, with a neighbour on the side moved to.
			// A clock range with an increment has no list, and the slider value is set as it is.
			int oldValue= pPxlClk.getValue();
			int i=0;
			// Finds the first list entry not below the current clock; the search has no end bound,
			// so it relies on the current clock being in the list.
			while((arrayClock!=null)&&(oldValue>arrayClock.getInt(4*i)))
				i++;
			int pxclk= sl_pxlclk.getValue();
			if(pxclk!=oldValue){
				if((arrayClock!=null)&&(pxclk>arrayClock.getInt(4*i)))
					pxclk= arrayClock.getInt(4*(i+1));
				if((arrayClock!=null)&&(pxclk<arrayClock.getInt(4*i)))
					pxclk= arrayClock.getInt(4*(i-1));
				pPxlClk.setValue(pxclk);
				ueye.is_PixelClock(pHIDS.getValue(), 6, pPxlClk.getPointer(), 4);
			}
			// The slider is set back to the snapped value; that nested change event returns at the
			// reentry guard.
			sl_pxlclk.setValue(pxclk);
			lb_pxlclk.setText(""+pxclk);
			
			// we have to update the FPS slider
			b_FPSupdate = true;
			b_ETchge=true;
			b_FPSchge=true;
		}
		if(origin==sl_expTime) {
			int expTime= sl_expTime.getValue();
			lb_expTime.setText(""+expTime);
			if(!autoShutter)
				setAutoShutter(autoShutter,expTime);
		}

		UEYE.RECT.ByReference AOI_new= new UEYE.RECT.ByReference();
		
		// Slider positions count driver steps; multiplying by the position and size increments
		// gives pixels. With increments of 4 and 2, X=10 and CX=100 give x=40 and cx=200.
		if((origin==sl_AOIX)||(origin==sl_AOIY)||(origin==sl_AOICX)||(origin==sl_AOICY)) {

			int X= sl_AOIX.getValue();
			AOI_new.x= X* AOI_pos_inc.Width;
			
			int Y= sl_AOIY.getValue();
			AOI_new.y= Y* AOI_pos_inc.Height;

			int CX= sl_AOICX.getValue();
			AOI_new.cx= CX* AOI_size_inc.Width;

			int CY= sl_AOICY.getValue();
			AOI_new.cy= CY* AOI_size_inc.Height;

			// We check that AOI is inside the image
			if((AOI_new.x+AOI_new.cx)>ImgSize.Width)
				AOI_new.cx= ImgSize.Width- AOI_new.x;
			// With an image height of 1024, y=200 and cy=1000, cy is cut to 824 so the AOI stays
			// inside the image.
			if((AOI_new.y+AOI_new.cy)>ImgSize.Height)
				AOI_new.cy= ImgSize.Height- AOI_new.y;
			
			// The fields keep showing slider steps, not the clipped pixel sizes.
			lb_AOIX.setText(""+X);
			lb_AOIY.setText(""+Y);
			lb_AOICX.setText(""+CX);
			lb_AOICY.setText(""+CY);
			
			if(reentry>1){
				reentry--;
				return;
			}

			// AOI_rect, which the loop uses to place and crop each frame, and uImageSize then
			// follow the new rectangle, whatever code the driver call returns.
			set_AOI_Rect(1, AOI_new);
			AOI_rect= AOI_new;
			uImageSize= AOI_rect.cx*AOI_rect.cy;
			
			// clear buffer to avoid any ghost
			switch(uBytesPerPixel) {
				case 1:
					for (int i=0;i<ImgSize.Width*ImgSize.Height;i++)
						pix8[i]=0;
					break;
				case 2:
					for (int i=0;i<ImgSize.Width*ImgSize.Height;i++)
						pix16[i]=0;
					break;
				case 4:
					for (int i=0;i<ImgSize.Width*ImgSize.Height;i++) {
						pix32[i]=0;
					}						
					break;
			}
						
			b_FPSchge=true;
			b_FPSupdate=true;
		}
		
		// Runs after a pixel clock or AOI change, since either alters the frame time range the fps
		// slider is built from.
		if(b_FPSupdate) {
			
			DoubleByReference minTime= new DoubleByReference();
			DoubleByReference maxTime= new DoubleByReference();
			DoubleByReference stepTime= new DoubleByReference();
			
			ueye.is_GetFrameTimeRange(pHIDS.getValue(), minTime, maxTime, stepTime);
			
			// is_GetFrameTimeRange returns frame times in seconds, so the reciprocals bound the
			// fps slider: times of 0.002..0.5 s give 500..2 fps, so the longest time gives the
			// minimum.
			int minV= (int) (1/maxTime.getValue());
			int maxV= (int) (1/minTime.getValue());
			
			sl_expFPS.setMaximum(maxV);
			sl_expFPS.setMinimum(minV);
			// Clearing the label table lets setMajorTickSpacing build fresh standard labels for
			// the new range; JSlider builds them only while no table is set and labels are
			// painted.
			sl_expFPS.setLabelTable(null);
			
			sl_expFPS.setMinorTickSpacing((maxV-minV)/10);
			sl_expFPS.setMajorTickSpacing((maxV-minV)/2);
			
			sb_left.setText("Acquiring at "+ getSpeed());
		}
		
		// The driver's exposure values are in milliseconds and the slider in microseconds, hence
		// the factor 1000: a range of 0.05 to 40 ms becomes 50 to 40000.
		if(b_ETchge) {
			DoubleByReference exp= new DoubleByReference();
			ueye.is_Exposure(pHIDS.getValue(), 7, exp.getPointer(), 8);
			
			DoubleByReference expMin= new DoubleByReference();
			DoubleByReference expMax= new DoubleByReference();
			
			ueye.is_Exposure(pHIDS.getValue(), 3, expMin.getPointer(), 8);
			ueye.is_Exposure(pHIDS.getValue(), 3, expMin.getPointer(), 8);
			ueye.is_Exposure(pHIDS.getValue(), 4, expMax.getPointer(), 8);
			
			int minV= (int) (1000*expMin.getValue());
			int maxV= (int) (1000*expMax.getValue());
			
			sl_expTime.setMaximum(maxV);
			sl_expTime.setMinimum(minV);
			sl_expTime.setLabelTable(null);
			
			sl_expTime.setMinorTickSpacing((maxV-minV)/10);
			sl_expTime.setMajorTickSpacing((maxV-minV)/2);
		}
		
		int ret;
		// expFPS/10 is integer division, so 25 fps gives 2; this value is sent as the auto
		// skip-frames setting only when it lies strictly inside the range read in
		// showControlDialog. The frame rate itself is requested in every case.
		if(b_FPSchge) {
	        // We set either Autoskip, or frame rate
			if ((expFPS/10<Skip_Frame_max)&&(expFPS/10>Skip_Frame_min)){
				DoubleByReference pval= new DoubleByReference();
				pval.setValue(expFPS/10);
				ret= ueye.is_SetAutoParameter(pHIDS.getValue(), 32792, pval, disable);
				if(ret!=0) Display("ERROR - is_SetAuto skipframes : "+ret);
			}
	        
			DoubleByReference pFPS= new DoubleByReference();
			ueye.is_SetFrameRate(pHIDS.getValue(), expFPS,pFPS );
			sb_left.setText("Acquiring at "+getSpeed());
		}
		
		// Every path that passed the guard must reach a decrement, as the AOI early return also
		// does; a missed decrement would make every later event return at the guard.
		reentry--;
	}
	 
    /**
     * Builds the non-modal control dialog from the camera's current values, so run() calls it only
     * after the image size, pixel clock, AOI steps and frame rate are set. It also reads the auto
     * skip-frames range that stateChanged needs. Because the close box does nothing, the dialog
     * goes away only through Close.
     */
    public void showControlDialog() {
        int haut= 550;
        dialog = new JDialog();
        ImageIcon img = new ImageIcon(getClass().getResource("/ueye.png"));
        dialog.setIconImage(img.getImage());

        JPanel centerPanel = new JPanel(new BorderLayout());

        JPanel ChkPanel= new JPanel(); 
        bxGain= addCheckBox(ChkPanel,"Gain auto", autoGain);
        bxShutter= addCheckBox(ChkPanel,"Shutter auto", autoShutter);
        if(boostGainSupp)
        	bxBoost= addCheckBox(ChkPanel,"Gain Boost", boostGain);
        else
        	ChkPanel.add(new JLabel(""));
        bxHide= addCheckBox(ChkPanel,"Vis. off", bHide);
        centerPanel.add(ChkPanel,BorderLayout.NORTH);
        
        JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new GridLayout(0, 2));

        // The result for 32780 becomes the gain slider's maximum and the result for 32768 replaces
        // gain, so the slider starts at the camera's current gain.
        int maxGain=ueye.is_SetHWGainFactor(pHIDS.getValue(),32780,100);
        gain= ueye.is_SetHWGainFactor(pHIDS.getValue(),32768,gain);
    	lb_gain=new JTextField(4);
    	sl_gain=addSlider(sliderPanel, "Gain : ", lb_gain, 1, maxGain, gain);
    	if(autoGain) TF_enable(false,lb_gain);

  		// Color stuff !
        if(setCM==IS_CM_RGBA8_PACKED) {
        	// Only packed RGBA mode pushes the stored red, green and blue gains to the camera at
        	// start; showColorDialog later reads them back for its sliders.
        	ueye.is_SetHWGainFactor(pHIDS.getValue(),32773,Rgain);
        	ueye.is_SetHWGainFactor(pHIDS.getValue(),32774,Ggain);
        	ueye.is_SetHWGainFactor(pHIDS.getValue(),32775,Bgain);
        }

        // Reads the current pixel clock into pPxlClk, which the clock slider below starts from.
        ueye.is_PixelClock(pHIDS.getValue(), 5, pPxlClk.getPointer(), 4);
        lb_expFPS=new JTextField(4);
        
		DoubleByReference minTime= new DoubleByReference();
		DoubleByReference maxTime= new DoubleByReference();
		DoubleByReference stepTime= new DoubleByReference();
		// Frame times are in seconds, so their reciprocals bound the fps slider as in
		// stateChanged: 0.002 to 0.5 s gives 2 to 500 fps.
		ueye.is_GetFrameTimeRange(pHIDS.getValue(), minTime, maxTime, stepTime);
		Display("Time Range : "+ (int) (1/maxTime.getValue())+" : "+ (int) (1/minTime.getValue()) );

    	sl_expFPS=addSlider(sliderPanel, "Expected fps : ", lb_expFPS, (int) (1/maxTime.getValue()), (int) (1/minTime.getValue()), expFPS);
    	lb_pxlclk=new JTextField(4);
    	sl_pxlclk=addSlider(sliderPanel, "Pixel clock : ", lb_pxlclk, minClock, maxClock, pPxlClk.getValue());

        DoubleByReference exp= new DoubleByReference();
        ueye.is_Exposure(pHIDS.getValue(), 7, exp.getPointer(), 8);
        
        DoubleByReference expMin= new DoubleByReference();
        DoubleByReference expMax= new DoubleByReference();
        
        ueye.is_Exposure(pHIDS.getValue(), 3, expMin.getPointer(), 8);
        ueye.is_Exposure(pHIDS.getValue(), 3, expMin.getPointer(), 8);
        ueye.is_Exposure(pHIDS.getValue(), 4, expMax.getPointer(), 8);
        
        Display("INFO - is_Exposure range "+expMin.getValue()+"-"+expMax.getValue());
		
    	lb_expTime=new JTextField(4);
    	// The exposure slider works in microseconds, matching setAutoShutter, which divides by
    	// 1000 before sending.
    	sl_expTime=addSlider(sliderPanel, "Exposure time (us) : ",lb_expTime, (int) (1000*expMin.getValue()), (int) (1000*expMax.getValue()), (int) (1000*exp.getValue()));
    	if(autoShutter) TF_enable(false,lb_expTime);

    	//BrightRef from 0 to 255
        lb_brightRef=new JTextField(4);
    	sl_brightRef=addSlider(sliderPanel, "Brightness Ref. : ", lb_brightRef, 0, 255, 128);

        // AOI sliders count steps, not pixels: with MaxWidth 1280, hDiv 2 and a position step of
        // 4, X runs up to 160. Position starts at 0 and size at its maximum, so the first AOI
        // covers the whole image as AOI_rect does.
        if(AOIsupp) {
        	lb_AOIX= new JTextField(4);
        	sl_AOIX= addSlider(sliderPanel, "AOI X step : ", lb_AOIX, AOI_pos_min.Width/AOI_pos_inc.Width, MaxWidth/hDiv/AOI_pos_inc.Width, 0);
        	
        	lb_AOIY= new JTextField(4);
        	sl_AOIY= addSlider(sliderPanel, "AOI Y step : ", lb_AOIY, AOI_pos_min.Height/AOI_pos_inc.Height, MaxHeight/vDiv/AOI_pos_inc.Height, 0);

        	lb_AOICX= new JTextField(4);
        	sl_AOICX= addSlider(sliderPanel, "AOI CX step : ", lb_AOICX, AOI_size_min.Width/AOI_size_inc.Width, MaxWidth/hDiv/AOI_size_inc.Width, MaxWidth/hDiv/AOI_size_inc.Width);

        	lb_AOICY= new JTextField(4);
        	sl_AOICY= addSlider(sliderPanel, "AOI CY step : ", lb_AOICY, AOI_size_min.Height/AOI_size_inc.Height, MaxHeight/vDiv/AOI_size_inc.Height, MaxHeight/vDiv/AOI_size_inc.Height);
        }
        
        // Fills min and max from the driver as the skip-frames range for stateChanged; until this
        // runs, both bounds are 0.
        DoubleByReference max= new DoubleByReference();
        DoubleByReference min= new DoubleByReference();
        ueye.is_SetAutoParameter(pHIDS.getValue(), 32794, min, max);
        Display("INFO : IS_GET_AUTO_SKIPFRAMES_RANGE ("+min.getValue()+","+max.getValue()+")");
        
        Skip_Frame_min= (int) min.getValue();
        Skip_Frame_max= (int) max.getValue();
        centerPanel.add(sliderPanel,BorderLayout.CENTER);
        
        JLabel HelpTxt = new JLabel("<html><center><b>Do not changed Size or ROI during Recording !!!<BR>Shortcut </b>: <b>P</b>ause - <b>S</b>nap - <b>Z</b>oom on <b>A</b>OI - A<b>E</b>S on ROI - Start/Stop <b>R</b>ecording<BR></center></html>" , JLabel.CENTER);
        dialog.add(HelpTxt, BorderLayout.NORTH);
        
        centerPanel.add(new JLabel(sCop),BorderLayout.SOUTH);
        dialog.add(centerPanel, BorderLayout.CENTER);
     
        // Without sync support the east button is a disabled, empty spacer with no listener; with
        // it, the label font is rotated a quarter turn so the text runs down the narrow side.
        if(!syncSupp)
        	bt_right =new JButton("");
        else{
        	bt_right =new JButton("Set Sync Options");
            AffineTransform at = bt_right.getFont().getTransform();
            at.rotate(Math.PI/2);
    		Font font = bt_right.getFont().deriveFont(at);
            bt_right.setFont(font);
            bt_right.setVerticalAlignment(JButton.CENTER);
            bt_right.addActionListener(this);
        }
        bt_right.setBorderPainted(false);
        bt_right.setFocusPainted(false);
        
        if(!syncSupp)
        	bt_right.setEnabled(false);
        else
        	bt_right.setEnabled(true);
        	
        dialog.add(bt_right,BorderLayout.EAST);

        // Status bar south
        JStatusBar statusBar = new JStatusBar();
        sb_left= new JLabel("Acquiring at "+getSpeed());
        
        statusBar.setLeftComponent(sb_left);
	    // ModelName is built from the full 32-byte sensor name array, trailing zero bytes
	    // included, so after Init has read the sensor info it has 32 characters and the first 14
	    // are shown.
	    sb_center= new JLabel(ModelName.substring(0, 14));
	    sb_center.setHorizontalAlignment(JLabel.CENTER);
	    statusBar.addRightComponent(sb_center);
	    
	    lb_FPS= new JLabel();
        lb_FPS.setHorizontalAlignment(JLabel.CENTER);
        statusBar.addRightComponent(lb_FPS);
        dialog.add(statusBar, BorderLayout.SOUTH);
        
        // Show
        dialog.pack();
        Dimension screen= Toolkit.getDefaultToolkit().getScreenSize();
        // Places the dialog 450 pixels from the right edge and haut plus 50 pixels above the
        // bottom of the screen.
        dialog.setLocation(screen.width-450,screen.height-haut-50);
        dialog.setSize(450, haut);
        dialog.setTitle(sVer);
        dialog.setModal(false);
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setVisible(true);
    }
    
    protected JDialog colorDiag;
    
    /**
     * Built on the first C key in packed RGB mode and hidden, not disposed, when closed, so later
     * C presses only show it again; Close disposes it.
     */
    public void showColorDialog() {
        colorDiag = new JDialog();
        ImageIcon img = new ImageIcon(getClass().getResource("/ueye.png"));
        colorDiag.setIconImage(img.getImage());

        JPanel centerPanel = new JPanel(new BorderLayout());

        JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new GridLayout(0, 2));
		
        // The stored gains are replaced by the values returned for 32769 to 32771 before the
        // sliders are built, and each channel takes its maximum from its own call.
        Rgain= ueye.is_SetHWGainFactor(pHIDS.getValue(),32769,Rgain);
        Ggain= ueye.is_SetHWGainFactor(pHIDS.getValue(),32770,Ggain);
        Bgain= ueye.is_SetHWGainFactor(pHIDS.getValue(),32771,Bgain);

        int maxGain=ueye.is_SetHWGainFactor(pHIDS.getValue(),32781,100);
    	
    	lb_Rgain=new JTextField(4);
    	sl_Rgain=addSlider(sliderPanel, "Red : ", lb_Rgain, 1, maxGain, Rgain);
        maxGain=ueye.is_SetHWGainFactor(pHIDS.getValue(),32782,100);

    	lb_Ggain=new JTextField(4);
    	sl_Ggain=addSlider(sliderPanel, "Green : ", lb_Ggain, 1, maxGain, Ggain);
        maxGain=ueye.is_SetHWGainFactor(pHIDS.getValue(),32783,100);

    	lb_Bgain=new JTextField(4);
    	sl_Bgain=addSlider(sliderPanel, "Blue : ", lb_Bgain, 1, maxGain, Bgain);

        centerPanel.add(sliderPanel,BorderLayout.CENTER);
        JLabel HelpTxt = new JLabel(" " , JLabel.CENTER);
        colorDiag.add(HelpTxt, BorderLayout.NORTH);

        colorDiag.add(centerPanel, BorderLayout.CENTER);
        colorDiag.add(new JLabel("  \t  "),BorderLayout.EAST);

        JStatusBar statusBar = new JStatusBar();
        statusBar.setLeftComponent(new JLabel(sCop));
        colorDiag.add(statusBar, BorderLayout.SOUTH);

        // Show
        colorDiag.pack();
        Dimension screen= Toolkit.getDefaultToolkit().getScreenSize();
        colorDiag.setLocation(screen.width/2,screen.height/2);
        colorDiag.setSize(450, 200);
        colorDiag.setTitle(sVer);
        colorDiag.setModal(false);
        colorDiag.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        colorDiag.setVisible(true);
    }

	/**
	 * Returns 0 on Cancel and 1 otherwise. Values are read back in the order they were added, so
	 * each conditional field, such as white balance when color, binning or subsampling when
	 * supported and COM when listenCOM loads, is read under the same condition it was added under.
	 */
	int showInitDialog() {
		
        GenericDialog gd = new GenericDialog(sVer);
        gd.addNumericField("Calibration for X1:",calib, 8, 12, "unit/px");
        gd.addStringField("unit:",unit);
        gd.addCheckbox("Gain Auto", autoGain);
        if(color)
        	gd.addCheckbox("Auto White balance", autoWB);
        gd.addNumericField("Expected FPS",expFPS, 0);
        String[] choice0 = new String[5];
        int n=0; choice0[n++] = "Mono 8 bits"; choice0[n++] = "Mono 10 bits"; choice0[n++] = "Mono 12 bits"; choice0[n++] = "Mono 16 bits"; choice0[n++] = "RGB 8 bits";
    	gd.addChoice("Mono / Color Mode", choice0, choice0[0]);

    	String lineStart="x1";
    	// Fixed at false, so every mono choice below maps to a SENSOR_RAW colour mode.
    	boolean b_LUT=false;
        if (binningSupp>0){
        	int n1=0;
	        // Holds x1 plus one entry per supported factor, listed in the same order Init counts
	        // them, so Nbinning must already match binningSupp.
	        String[] choice = new String[Nbinning+1]; choice[n1++] = lineStart;
	        if((binningSupp&IS_BINNING_2X)>0) choice[n1++] = "x2";
	        if((binningSupp&IS_BINNING_3X)>0) choice[n1++] = "x3";
	        if((binningSupp&IS_BINNING_4X)>0) choice[n1++] = "x4";
	        if((binningSupp&IS_BINNING_5X)>0) choice[n1++] = "x5";
	        if((binningSupp&IS_BINNING_6X)>0) choice[n1++] = "x6"; 
	        if((binningSupp&IS_BINNING_8X)>0) choice[n1++] = "x8"; 
	        if((binningSupp&IS_BINNING_16X)>0) choice[n1++] = "x16";
	    	gd.addChoice("Binning Mode", choice, choice[0]);      	
        }
        if (subSamplingSupp>0){
        	int n1=0;
	        String[] choice = new String[NsubSampling+1]; choice[n1++] = lineStart;
	        if((subSamplingSupp&IS_BINNING_2X)>0) choice[n1++] = "x2";
	        if((subSamplingSupp&IS_BINNING_3X)>0) choice[n1++] = "x3";
	        if((subSamplingSupp&IS_BINNING_4X)>0) choice[n1++] = "x4";
	        if((subSamplingSupp&IS_BINNING_5X)>0) choice[n1++] = "x5";
	        if((subSamplingSupp&IS_BINNING_6X)>0) choice[n1++] = "x6"; 
	        if((subSamplingSupp&IS_BINNING_8X)>0) choice[n1++] = "x8"; 
	        if((subSamplingSupp&IS_BINNING_16X)>0) choice[n1++] = "x16";
	    	gd.addChoice("subSampling Mode", choice, choice[0]);
        }
        
        // The COM fields appear only when the listenCOM class loads; otherwise COM support is
        // turned off whatever Prefs held.
        boolean syncTest= isPresent("listenCOM");
        if(syncTest){
            gd.addCheckbox("Activate COM Interface", syncSupp);
            gd.addNumericField("COM port",comPort, 0);
        }
        else
        	syncSupp= false;
        
        // Offers every installed look-and-feel name; the chosen name is applied later by
        // initLookAndFeel in run().
        UIManager.LookAndFeelInfo[] plaf= UIManager.getInstalledLookAndFeels();
        String[] LaF= new String[plaf.length];
        for(int i=0; i<plaf.length; i++)
        	LaF[i]= plaf[i].getName();
    	gd.addChoice("Look and Feel",LaF,LOOKANDFEEL);
    	
    	gd.addCheckbox("Debug mode", debug);    	
    	gd.addMessage(sCop);
        gd.showDialog();
        if (gd.wasCanceled())
            return 0;
        double newcalib=gd.getNextNumber();
        unit=gd.getNextString();
        // Marks a new calibration so that Close asks whether to save it.
        if(calib!=newcalib) {
        	calibChanged=true;
        	calib=newcalib;
        }
        
        autoGain=gd.getNextBoolean();
        if(color)
        	autoWB=gd.getNextBoolean();
        
        expFPS=(int) gd.getNextNumber();
        
        // stCM is the ImageJ type string for IJ.createImage: 10, 12 and 16 bits all use a 16-bit
        // image, while RGB uses 32 bits per pixel and so 4 bytes.
        String choice=gd.getNextChoice();
        if (choice.equals("Mono 8 bits")) {
        	if(b_LUT)
        		setCM= IS_CM_MONO8;
        	else
        		setCM= IS_CM_SENSOR_RAW8;
        	bitspixel=8;
        	stCM="8-bit Black";
        }
        if (choice.equals("Mono 10 bits")) {
        	if(b_LUT)
        		setCM= IS_CM_MONO10;
        	else
        		setCM= IS_CM_SENSOR_RAW10;
        	bitspixel=10;
        	stCM="16-bit Black";
        }
        if (choice.equals("Mono 12 bits")) {
        	if(b_LUT)
        		setCM= IS_CM_MONO12;
        	else
        		setCM= IS_CM_SENSOR_RAW12;
        	bitspixel=12;
        	stCM="16-bit Black";
        }
        if (choice.equals("Mono 16 bits")) {
        	if(b_LUT)
        		setCM= IS_CM_MONO16;
        	else
        		setCM= IS_CM_SENSOR_RAW16;
        	bitspixel=16;
        	stCM="16-bit Black";
        }
        if (choice.equals("RGB 8 bits")) {
        	setCM= IS_CM_RGBA8_PACKED;
        	bitspixel=32;
        	stCM="RGB Black";
        }
        
        // Binning sets setDiv and subsampling multiplies it, so binning must be read first; x1
        // leaves both modes and setDiv unchanged.
        if (binningSupp>0){
	        String choice1 = gd.getNextChoice();
	        if(choice1.equals("x16")) { setBinning= IS_BINNING_16X;  setDiv=16; }
	        if(choice1.equals("x8")) { setBinning= IS_BINNING_8X; setDiv=8; }
	        if(choice1.equals("x6")) { setBinning= IS_BINNING_6X; setDiv=6; }
	        if(choice1.equals("x5")) { setBinning= IS_BINNING_5X; setDiv=5; }
	        if(choice1.equals("x4")) { Display("INFO - Choice Binning x4"); setBinning= IS_BINNING_4X; setDiv=4; }
	        if(choice1.equals("x3")) { setBinning= IS_BINNING_3X; setDiv=3; }
	        if(choice1.equals("x2")) { setBinning= IS_BINNING_2X; setDiv=2; }
        }
        if (subSamplingSupp>0){
	        String choice1 = gd.getNextChoice();
	        if(choice1.equals("x16")) { setsubSampling= IS_SUBSAMPLING_16X;  setDiv*=16; }
	        if(choice1.equals("x8")) { setsubSampling= IS_SUBSAMPLING_8X; setDiv*=8; }
	        if(choice1.equals("x6")) { setsubSampling= IS_SUBSAMPLING_6X; setDiv*=6; }
	        if(choice1.equals("x5")) { setsubSampling= IS_SUBSAMPLING_5X; setDiv*=5; }
	        if(choice1.equals("x4")) { Display("INFO - Choice Binning x4"); setsubSampling= IS_SUBSAMPLING_4X; setDiv*=4; }
	        if(choice1.equals("x3")) { setsubSampling= IS_SUBSAMPLING_3X; setDiv*=3; }
	        if(choice1.equals("x2")) { setsubSampling= IS_SUBSAMPLING_2X; setDiv*=2; }
        }

        if(syncTest){
	        syncSupp= gd.getNextBoolean();
	        comPort= (int) gd.getNextNumber();
        }
        
    	LOOKANDFEEL=gd.getNextChoice();
    	debug= gd.getNextBoolean();
        return 1;
	}
	
	/**
	 * Reads four bytes little-endian, low byte first: bytes 01 00 00 00 give 1. Masking each
	 * shifted byte stops the sign extension of negative bytes from spilling into higher bits.
	 */
	public static int getInt(byte[] arr, int off) {
		return ((arr[off+3] << 24) & 0xFF000000) |
			    ((arr[off+2] << 16) & 0x00FF0000) |
			    ((arr[off+1] << 8) & 0x0000FF00) |
			    ((arr[off+0]) & 0x000000FF);
	}

	/**
	 * Reads two bytes big-endian, the opposite order to getInt: bytes 01 00 give 256.
	 */
	public static int getShort( byte[] arr, int off) {
		return ((arr[off+0] << 8) & 0xFF00) |
			((arr[off+1]) & 0x00FF);
	}
	
	// little endian
	void InttoByteArray(byte[] Bytes, int offset, int value) {
	      // Inverse of getInt: writes the low byte first, so 256 becomes 00 01 00 00.
	      Bytes[offset+3] = (byte)(value >> 24);
	      Bytes[offset+2] = (byte)(value >> 16);
	      Bytes[offset+1] = (byte)(value >> 8);
	      Bytes[offset+0] = (byte)(value);
	}
	
	/**
	 * Builds the buffer is_GetCameraList expects: a leading 4-byte count, then NumCam records of
	 * 112 bytes. The count is written into the first byte only, with the other three left zero, so
	 * getInt reads counts up to 255 back. Returns null when the call fails; otherwise one list
	 * node per record.
	 */
	CAMLIST GetCameraList(int NumCam) {
		CAMLIST cl = new CAMLIST();
		int sizeCAMINFO= 112; // size per camera, after a leading DWORD
		byte[] camlist= new byte[4+sizeCAMINFO*NumCam];
		// The driver reads the requested count from this field and writes its own count back,
		// which the check below compares.
		camlist[0]= (byte) NumCam;
		int ret= ueye.is_GetCameraList(camlist);
		if(ret!=0) {
			Display("ERROR - is_GetCameraList");
			return null;
		}
		// A count that differs only logs a warning; parsing still covers NumCam records.
		if(NumCam!=getInt(camlist,0)) Display("Warning - Numcam doesn't match !!!");
		
		for(int i=0; i< NumCam; i++) {
			
			int camid= getInt(camlist,i*sizeCAMINFO+4);
			if(debug) Display("\tcamID :"+camid);

			int devid= getInt(camlist,i*sizeCAMINFO+8);
			if(debug) Display("\tdevID :"+devid);

			int sensorid= getInt(camlist,i*sizeCAMINFO+12);
			if(debug) Display("\tsensorID :"+sensorid);

			int inUse= getInt(camlist,i*sizeCAMINFO+16);
			if(debug) Display("\tinUse :"+inUse);            

            try {
            	// Each record holds the camera, device and sensor ids and the in-use flag at
            	// record offsets 0, 4, 8 and 12, then a 15-byte serial from offset 16 and a
            	// 15-byte model from offset 32. Zero bytes inside those ranges stay in the strings
            	// as characters.
            	String serial= new String(Arrays.copyOfRange(camlist, i*sizeCAMINFO+20, i*sizeCAMINFO+35), "utf8");
        		if(debug) Display("\tSerNo :"+serial);
            	String model= new String(Arrays.copyOfRange(camlist, i*sizeCAMINFO+36, i*sizeCAMINFO+51), "utf8");
        		if(debug) Display("\tModel :"+model);
        		cl.add(camid,devid,sensorid,inUse==1,serial,model);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            
		}
		return cl;
	}
	
	/**
	 * Returns false when the library cannot be loaded, its version is below 4.6, no camera is
	 * found, the camera chooser is cancelled, the camera fails to initialise or a USB1 bus is
	 * detected. true leaves the camera open with its capabilities in fields. After the version
	 * test, bDllVersion serves as the overall status flag.
	 */
	boolean Init() {

		boolean error=false;
		try {
			// Tries the 64-bit library name first and falls back to the plain one; any Throwable,
			// such as UnsatisfiedLinkError, counts as not found.
			ueye=Native.loadLibrary("ueye_api_64" , UEYE.class);
		} catch(Throwable t) {
			error=true;
		}
		if(error){
			error=false;
			try {
				ueye=Native.loadLibrary("ueye_api" , UEYE.class);
			} catch(Throwable t) {
				error=true;
			}
		}

		if(error){
			Display("Library libueye_api not found");
			return false;
		}
		
		// Set here, before setAutoGain or any other auto call can use them.
		enable.setValue(1.0);
		disable.setValue(0.0);

		boolean bDllVersion=false; // supported DLL version
		
		int ver= ueye.is_GetDLLVersion();
        // The version is packed with major in the top byte, minor in the next and build in the low
        // 16 bits: 0x04060003 decodes to 4.6.3.
        int nDllMajor = ver >> 24;
        int nDllMinor = (ver >> 16) & 0xFF;
        int build = ver & 0xFFFF;
        
        // Accepts any higher major, or major 4 with minor at least 6: 4.5 is refused, while 4.6
        // and 5.0 pass.
        if (nDllMajor > DLL_VER_MAJOR)
            bDllVersion = true;
        else if (nDllMajor == DLL_VER_MAJOR && nDllMinor >= DLL_VER_MINOR)
            bDllVersion = true;

		st="--- START ---";
		if(console)
			Display(st);
		else IJ.log(st);
		st="libueye_API version "+nDllMajor+"."+nDllMinor+"."+build;
		Display(st);		
		
		if(!bDllVersion){
			Display("WARNING : this version doesn't work with libueye_api < "+DLL_VER_MAJOR+"."+DLL_VER_MINOR+"!");
			return false;
		}

		int ret;
    	IntByReference pNumCam= new IntByReference();
    	ret= ueye.is_GetNumberOfCameras(pNumCam);
    	if(0==ret){
    		NumCam= pNumCam.getValue();
    		if(NumCam>0) {
    			st="Found "+NumCam+" IDS cam...";
    		}
    		else {
    			st="No IDS cam found";
    			bDllVersion=false;
    		}
    		Display(st);
    	}
    	else {
    		pNumCam.setValue(0);
    		st="Error on Cam detection";
    		Display(st);
    		bDllVersion=false;
    	}
    	
        int IDcam= 0;
		pHIDS = new IntByReference();
		
		// The chooser appears when a camera is found, or with ListCam set only when there are two
		// or more; otherwise pHIDS keeps 0 for is_InitCamera.
		if((bDllVersion)&&(NumCam>((ListCam)?1:0))) {
	        GenericDialog gd = new GenericDialog(sVer);
	        gd.setInsets(0, 75, 0); gd.addMessage("[Model]              [serial number]        [state]");
	        String[] choice0 = new String[NumCam];
	        CAMLIST cl= GetCameraList(NumCam);
	        if(cl==null)
	            return false;
	        for(int i=0; i< NumCam; i++)
	        	choice0[i]= cl.getString(i);
	    	gd.addChoice("ID cam", choice0, choice0[0]);
	        gd.addCheckbox("Do not show if only one camera exist", ListCam);
	        gd.addMessage(sCop);
	        gd.showDialog();
	        if (gd.wasCanceled())
	            return false;
	        IDcam= gd.getNextChoiceIndex();
	        if(debug) Display("DevID   : "+cl.getDevID(IDcam));
	        if(debug) Display("Call ID : "+(cl.getDevID(IDcam)|IS_USE_DEVICE_ID));
	        // The chosen device id, with IS_USE_DEVICE_ID added, becomes the value handed to
	        // is_InitCamera.
	        pHIDS.setValue(cl.getDevID(IDcam)|IS_USE_DEVICE_ID);
	        
	        ListCam= gd.getNextBoolean();
		}
    	
		// Also covers a failed detection, where NumCam keeps its initial -1.
		if(NumCam<1)
			return false;
		
		if(bDllVersion) {
			ret= ueye.is_InitCamera(pHIDS,Pointer.NULL);
			if(0!=ret){
				st="Error initializing IDS cam!";
				bDllVersion=false;
			}
			else st="IDS Cam initialisation successfull!";
			Display(st);
		}

		if(bDllVersion) {
			UEYE.SENSORINFO.ByReference sensinfo= new UEYE.SENSORINFO.ByReference();
			ret= ueye.is_GetSensorInfo( pHIDS.getValue(), sensinfo);
			if(ret!=0) Display("ERROR - IS_GetSensor");
			else{

				Display("INFO - SensorID : "+sensinfo.SensorID);
				try {
					ModelName=	new String(sensinfo.strSensorName, "UTF8");
					Display("   Model :"+ ModelName);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if(debug) Display("   ColorMode :"+sensinfo.nColorMode);
				// Colour modes above 1 count as colour; the flag only decides whether the white
				// balance option appears in showInitDialog.
				color= sensinfo.nColorMode>1;
				if(color) Display("   Color Model");
				else Display("   Monochrome Model");
				
				Display("   Max Width  : "+ sensinfo.nMaxWidth);
				MaxWidth=sensinfo.nMaxWidth;
				Display("   Max Height : "+ sensinfo.nMaxHeight);
				MaxHeight=sensinfo.nMaxHeight;
				
				// The pixel size comes in hundredths of a micrometre: 345 is shown as 3.45um.
				Display("   Pixel size : "+ ((double) sensinfo.wPixelSize)/100+ "um");
					
				if(sensinfo.bGlobShutter)
					Display("INFO - Global Shutter supported");
				else
					Display("INFO - Global Shutter not supported");
				
			}
		}

		if(bDllVersion) {
			ret= ueye.is_GetBusSpeed(pHIDS.getValue());
			// 1 and 2 both stop the plugin, and 4 and 8 set usb to 2 and 3; any other value only
			// logs, leaving usb at 0 and the camera in use.
			switch(ret) {
				case 1:
					st="ERROR - Connected to a USB1 controller!";
					bDllVersion=false;
					break;
				case 2:
					st="ERROR - Connected to a USB1 controller!";
					bDllVersion=false;
					break;
				case 4:
					st="INFO - Connected to a USB2 controller";
					usb= 2;
					break;
				case 8:
					st="INFO - Connected to a USB3 controller";
					usb= 3;
					break;
				default:
					st="Error - GetBusSpeed!";
					break;
			}
			Display(st);
		}
		
		if(!bDllVersion)
			return false;
		
		IntByReference pAOIsupp= new IntByReference();
		// A failed query leaves AOIsupp false, which removes the AOI sliders and makes the A key
		// do nothing.
		ret= ueye.is_ImageFormat(pHIDS.getValue(), 4, pAOIsupp.getPointer(), 4);
		if(0!=ret){
			st="ERROR - ISImageFormat!";
		}
		else{
			AOIsupp= pAOIsupp.getValue()!=0;
			if(AOIsupp) st="INFO - AOI supported";
			else st="INFO - AOI not supported";
		}
		Display(st);

		if(AOIsupp) {
			IntByReference pmultiAOIsupp= new IntByReference();
			ret= ueye.is_AOI(pHIDS.getValue(), 1027, pmultiAOIsupp.getPointer(), 4);
			if(0!=ret){
				Display("ERROR - Multi_AOI !");
			}
			else if(pmultiAOIsupp.getValue()>1){
				Display("INFO - Multi_AOI supported");
				Display("Multi_AOI : Max nb = "+pmultiAOIsupp.getValue());
			}
		}
        
        // Counts each supported factor and lists it: a mask with the IS_BINNING_2X and
        // IS_BINNING_4X bits gives Nbinning 2 and the text "x2 x4".
        binningSupp= ueye.is_SetBinning(pHIDS.getValue(), IS_GET_SUPPORTED_BINNING);
        if(binningSupp==0)
    		st="No binning mode supported";
        else {
    		st="INFO - binning Mode ";
    		if((binningSupp&IS_BINNING_2X)>0) { Nbinning++; st+="x2 "; }
    		if((binningSupp&IS_BINNING_3X)>0) { Nbinning++; st+="x3 "; }
    		if((binningSupp&IS_BINNING_4X)>0) { Nbinning++; st+="x4 "; }
    		if((binningSupp&IS_BINNING_5X)>0) { Nbinning++; st+="x5 "; }
    		if((binningSupp&IS_BINNING_6X)>0) { Nbinning++; st+="x6 "; } 
    		if((binningSupp&IS_BINNING_8X)>0) { Nbinning++; st+="x8 "; }
    		if((binningSupp&IS_BINNING_16X)>0) { Nbinning++; st+="x16 "; }
    		st +="supported ";
        }
		Display(st);
		
        subSamplingSupp= ueye.is_SetSubSampling(pHIDS.getValue(), IS_GET_SUPPORTED_SUBSAMPLING);
        if(subSamplingSupp==0)
    		st="No subSampling mode supported";
        else {
    		st="INFO - subSampling Mode ";
    		if((subSamplingSupp&IS_SUBSAMPLING_2X)>0) { NsubSampling++; st+="x2 "; }
    		if((subSamplingSupp&IS_SUBSAMPLING_3X)>0) { NsubSampling++; st+="x3 "; }
    		if((subSamplingSupp&IS_SUBSAMPLING_4X)>0) { NsubSampling++; st+="x4 "; }
    		if((subSamplingSupp&IS_SUBSAMPLING_5X)>0) { NsubSampling++; st+="x5 "; }
    		if((subSamplingSupp&IS_SUBSAMPLING_6X)>0) { NsubSampling++; st+="x6 "; } 
    		if((subSamplingSupp&IS_SUBSAMPLING_8X)>0) { NsubSampling++; st+="x8 "; }
    		if((subSamplingSupp&IS_SUBSAMPLING_16X)>0) { NsubSampling++; st+="x16 "; }
    		st +="supported ";
        }
		Display(st);

		// A result of 1 marks gain boost as supported, which adds its check box to the control
		// dialog.
		if(1==ueye.is_SetGainBoost(pHIDS.getValue(), 2)) {
			boostGainSupp= true;
			Display("INFO - Gain Boost supported");
		}
		else 
			Display("INFO - Gain Boost not supported");		
		return true;
	}
	
	/**
	 * Reads whether auto gain is on and switches only on a change: turning it on enables both the
	 * auto gain and the sensor auto gain; turning it off disables both and then writes value as
	 * the manual gain. When auto is already off the value is simply written, so the gain slider
	 * can call this on every move. Returns false only when the auto gain switch itself fails.
	 */
	boolean setAutoGain(boolean auto,int value) {
		DoubleByReference pval=new DoubleByReference();
		int ret;
		ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_GET_ENABLE_AUTO_GAIN, pval, disable);
		if(auto) {
			if(pval.getValue()==0){
				ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_GAIN, enable, disable);
				ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_SENSOR_GAIN, enable, disable);
				
				if(ret!=0) return false;
				else return true;
			}
		}
		else {
			if(pval.getValue()==1.0){
				ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_GAIN, disable, disable);
				ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_SENSOR_GAIN, disable, disable);					
				if(ret!=0) return false;
				ueye.is_SetHWGainFactor(pHIDS.getValue(), 32772,value);
			}
			else
				ueye.is_SetHWGainFactor(pHIDS.getValue(), 32772,value);
		}
		return true;
	}
	
	/**
	 * Unlike setAutoGain, this sends the switch on every call. When turning auto off, value is
	 * taken in microseconds and sent divided by 1000, so 20000 becomes 20.0. Returns false only
	 * when the first switch call fails.
	 */
	boolean setAutoShutter(boolean auto,int value){
		int ret;
		if(auto) {
			ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_SHUTTER, enable, disable);
			ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_SENSOR_SHUTTER, enable, disable);

			if(ret!=0) return false;
			else return true;
		}
		else{
			ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_SHUTTER, disable, disable);
			ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_SENSOR_SHUTTER, disable, disable);
			if(ret!=0) return false;
			DoubleByReference exp= new DoubleByReference();
			exp.setValue(1.0*value/1000.0);
			ueye.is_Exposure(pHIDS.getValue(), 12, exp.getPointer(), 8);
		}
		return true;
	}
	   
	/**
	 * Copies the rectangle into a fresh 16-byte native block as four ints in x, y, cx, cy order
	 * instead of passing the structure, and returns the driver's code unchanged.
	 */
	int set_AOI_Rect(int nCommand,UEYE.RECT rect) {
		Pointer ptr= new Memory(16);
		ptr.setInt(0, rect.x);
		ptr.setInt(4, rect.y);
		ptr.setInt(8, rect.cx);
		ptr.setInt(12,rect.cy);
		return ueye.is_AOI(pHIDS.getValue(), nCommand, ptr, 16);
	}

	int set_AOI_Size(int nCommand,UEYE.IS_SIZE2D coord) {
		Pointer ptr= new Memory(8);
		ptr.setInt(0, coord.Width);
		ptr.setInt(4, coord.Height);
		return ueye.is_AOI(pHIDS.getValue(), nCommand, ptr, 8);
	}

	/**
	 * Reads two ints from the driver into coord's Width and Height and returns the driver's code;
	 * run() only logs a failure and goes on.
	 */
	int get_AOI_Size(int nCommand,UEYE.IS_SIZE2D coord) {
		Pointer ptr= new Memory(8);
		int ret= ueye.is_AOI(pHIDS.getValue(), nCommand, ptr, 8);
		coord.Width= ptr.getInt(0);
		coord.Height= ptr.getInt(4);
		return ret;
	}
	
	/**
	 * Heap that can still be obtained: the maximum heap minus the part of the current heap in use.
	 * With a 4000 MB maximum, 1000 MB total and 300 MB free, it gives 3300 MB.
	 */
	private static long getMemoryFree() {
		return Runtime.getRuntime().maxMemory()-(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

    /**
     * Each call first copies the live image cropped to AOI_rect. S shows this copy and M shows it
     * and adds it to the Multi-snap stack. R and V toggle recording: the first call estimates how
     * many frames fit in memory and prepares the stack that the loop fills; the next call turns
     * that stack into a video window.
     */
    private void startRecording(int keyCode) {

        Roi roi = imp.getRoi();
        if(roi!=null) {
        	// An area selection is dropped when the AOI is moved away from the origin, so only an
        	// AOI at the origin keeps a selection that can size the memory estimate below.
        	if((roi.isArea())&&((AOI_rect.x!=0)||(AOI_rect.y!=0))) {
        		imp.deleteRoi(); roi= null;
        	}
        }

    	ImagePlus nimp= imp.duplicate();
    	ImageProcessor nip= nimp.getProcessor();  
    	nip.setRoi(AOI_rect.x, AOI_rect.y, AOI_rect.cx, AOI_rect.cy);
    	nimp.setProcessor(null, nip.crop());
    	
        switch(keyCode) {
        case KeyEvent.VK_S:
         	nimp.setTitle("IDS_dup");
         	nimp.copyScale(imp);
         	nimp.show();
        	break;
     	case KeyEvent.VK_M:
         	// The first snap is titled Multi-snap; later ones are titled IDS_dup plus their number
         	// and appended to Multi-snap through the Concatenate command, which needs a window
         	// named Multi-snap to be open.
         	if(nImage==0)
        		nimp.setTitle("Multi-snap");
        	else
        		nimp.setTitle("IDS_dup"+nImage);
         	nimp.copyScale(imp);
         	nimp.show();
         	// faire la concatenation !
         	if(nImage>0)
         		IJ.run("Concatenate...", "  title=[Multi-snap] image1=Multi-snap image2=IDS_dup"+nImage);
         	nImage++;
         	break;
         	
         case KeyEvent.VK_R:
         case KeyEvent.VK_V:
        	if(!bsav) {
            	long FreeMem = getMemoryFree()  ;
                long reserve = (long) (100 * 1E6)  ; // reserve 100 MB
                IJ.log("Size of free memory: " + FreeMem/1000000 + " MB") ;
                // With 2000 MB free, the 100 MB reserve, a 640x480 AOI and 2 bytes per pixel,
                // 1.9e9/614400 gives 3092 images.
                MaxImage= (FreeMem - reserve) / (AOI_rect.cx * AOI_rect.cy*uBytesPerPixel);
                
                // With the AOI at the origin, an area selection sizes the estimate instead of the
                // AOI.
                if(roi!=null) {
                	if((roi.isArea())&&((AOI_rect.x==0)&&(AOI_rect.y==0))) {
                		// insure that selection is present
                		Rectangle rect=roi.getBounds();
                		Display("INFO - Selection : "+rect.height+" - "+rect.width);
                        MaxImage= (FreeMem - reserve) / (rect.height * rect.width*uBytesPerPixel);
                	}
                }

                // R asks how many images to take; V starts directly with the memory estimate.
                if(keyCode==KeyEvent.VK_R) {
                	JDialog dialog2 = new JDialog();
                	JPanel centerPanel= new JPanel(new BorderLayout());
	                JPanel sliderPanel = new JPanel();
	        		sliderPanel.setLayout(new GridLayout(0, 2));
	                
	            	lb_image=new JTextField(4);
	            	sl_image=addSlider(sliderPanel, "Images (nb) : ", lb_image, 1, (int) MaxImage, (int) MaxImage);
	
	            	lb_time=new JTextField(4);
	            	sl_time=addSlider(sliderPanel, "time (in sec) : ", lb_time, 1, (int) (MaxImage/dblFPS.getValue()), (int)(MaxImage/dblFPS.getValue()) );
	        		
	        		centerPanel.add(sliderPanel, BorderLayout.CENTER);
	
	                JPanel buttonPane = new JPanel();
	                buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
	                
	                JButton okButton = new JButton("Do it");
	                 okButton.addActionListener(new ActionListener() {
	                     public void actionPerformed(ActionEvent arg0) {
	                    	 MaxImage=sl_image.getValue();
	                    	 dialog2.dispose();
	                     }
	                 });
	                 buttonPane.add(okButton);
	                 dialog2.getRootPane().setDefaultButton(okButton);
	
	                 final JButton cancelButton = new JButton("Cancel");
	                 cancelButton.addActionListener(new ActionListener() {
	                     public void actionPerformed(ActionEvent arg0) {
	                    	 dialog2.dispose();
	                     }
	                 });
	
	                 buttonPane.add(cancelButton);
	                 
	                 centerPanel.add(buttonPane, BorderLayout.SOUTH);
	                 dialog2.add(centerPanel, BorderLayout.CENTER);
	                 
	                 JStatusBar statusBar = new JStatusBar();
	                 statusBar.setLeftComponent(new JLabel(sCop));
	                 dialog2.add(statusBar, BorderLayout.SOUTH);
	
	                 // MaxImage is set to 0 before the modal dialog opens and only Do it replaces
	                 // it, so Cancel or the close box leaves 0 and the break below abandons the
	                 // start.
	                 MaxImage=0;
	                 dialog2.pack();
        	         Dimension screen= Toolkit.getDefaultToolkit().getScreenSize();
        	         dialog2.setLocation(screen.width/2-400,(screen.height-200)/2);
	                 dialog2.setSize(400, 200);
	                 dialog2.setTitle("Recording");
	                 dialog2.setModal(true);
	                 dialog2.setVisible(true);
                }
                		                
                if(MaxImage==0) break; // Cancelled
                
                IJ.log("Nb of image to save: "+MaxImage) ;
                IJ.log("duration of recording: "+IJ.d2s(MaxImage/dblFPS.getValue(),2)+" sec") ;

                // A negative estimate, when free memory is below the reserve, refuses to record.
                if(MaxImage>0) {
                	end= false;
                	IJ.log("Recording video in memory ...");
                	// The new stack takes the cropped copy's size; ImageStack.addSlice rejects
                	// slices of another size, so the AOI must stay fixed while recording, as the
                	// help text asks.
                	ist= nimp.createEmptyStack();
                	sb_left.setText("Recording "+MaxImage+" images");
	                bsav=true;
	                StartTime=System.nanoTime()/1000;
                }
                else IJ.log("Not enougth memory ... disabling recording.");
        	}
        	else { // Trig off
        		// In RTS mode 3, RTS is raised when recording ends; the loop lowers it during
        		// recording.
        		if(syncSupp&&(cbi_rts==3))
        			sync.sendRTS(true);
            	bsav=false;
            	long EndTime = System.nanoTime()/1000 ;
            	
            	sb_left.setText("Acquiring at "+getSpeed());
            	
            	// nimp is the snapshot copy taken above; its single frame is replaced by the
            	// recorded stack.
            	nimp.setStack(ist); // end motion
            	nimp.copyScale(imp);
            	nimp.setTitle("video"+nVideo);
            	nVideo++;
            	nimp.show();
            	
            	// Slice labels end with the frame time stamp in us
            	String firstLabel = nimp.getStack().getSliceLabel(1);
            	String lastLabel = nimp.getStack().getSliceLabel(nimp.getStackSize());
            	// Takes the number after the last space of each label, which the loop builds as
            	// optional sync, top and mark words followed by elapsed microseconds: "sync top
            	// 1532000" gives 1532000.
            	long first = Long.parseLong(firstLabel.substring(firstLabel.lastIndexOf(' ')+1));
            	long last = Long.parseLong(lastLabel.substring(lastLabel.lastIndexOf(' ')+1));
            	long laps = last-first; 

                IJ.log("Stop recording, opening frames...") ;
                IJ.log("Frame interval: "+IJ.d2s(1000/dblFPS.getValue(),2)+" ms");
                IJ.log("Time laps: "+IJ.d2s(laps/1E06 ,3)+" sec") ;
              	
              	double frameInterval=0;
              	// Average spacing in milliseconds over stackSize-1 gaps: 101 slices spanning
              	// 4000000 us give 0.001*4000000/100 = 40 ms, or 25 Hz; a single slice leaves 0.
              	if(nimp.getStackSize()>1)
              		frameInterval= 0.001*laps/(nimp.getStackSize()-1);
              	
              	IJ.log( "Real Video Frequency Acquisition: " + IJ.d2s(1000/frameInterval,1) +" Hz");
                IJ.log("Corrected Frame interval: "+IJ.d2s(frameInterval,2)+" ms");
                
                Calibration cal = nimp.getCalibration();
                cal.setTimeUnit("msec");
                // The measured spacing, not the requested rate, goes into the calibration, in the
                // msec time unit set above.
                if(dblFPS.getValue()!=0)  cal.frameInterval = frameInterval;
                else cal.frameInterval = 0 ;
                MaxImage= -1;
        	}
         	break;
        }
    }

	/**
	 * Order matters: the init dialog needs Init's capability masks, binning and subsampling must
	 * be set before the image size is derived from hDiv and vDiv, the camera memory is allocated
	 * at that size, and showControlDialog needs the pixel clock, AOI steps and measured fps. After
	 * setup the method stays in the acquisition loop until Active is cleared, the ImageJ instance
	 * is gone or the image window closes.
	 */
	public void run(String s) {
		loadDefaultValues();
		Active=Init();
		if(!Active)
			return;
		
		// Dialog
		if(showInitDialog() == 0) {
			Close();
			return;
		}
		
		initLookAndFeel();
		JFrame.setDefaultLookAndFeelDecorated(true);
		
		int ret = ueye.is_SetDisplayMode(pHIDS.getValue(), 2049);
        if(0!=ret) st="Error initializing DisplayMode!";
        else st="Set DisplayMode (DIB) successfull!";
        Display(st);
        
        // Each mode is requested and read back. vDiv and hDiv take the combined setDiv when either
        // read-back matches its request; if both are refused they stay 1 and the image keeps the
        // full sensor size.
        ret= ueye.is_SetBinning( pHIDS.getValue(), setBinning);
        binningMode= ueye.is_SetBinning( pHIDS.getValue(), IS_GET_BINNING);
        Display("INFO - Binning Set : "+binningMode);
    	if(binningMode==setBinning) {
    		vDiv= hDiv= setDiv;
    	}
        else {
        	Display("ERROR - Binning Mode "+ binningMode );
        }
        
        ret= ueye.is_SetSubSampling( pHIDS.getValue(), setsubSampling);
        subSamplingMode= ueye.is_SetSubSampling( pHIDS.getValue(), IS_GET_SUBSAMPLING);
        Display("INFO - subSampling Set : "+subSamplingMode);
    	if(subSamplingMode==setsubSampling) {
    		vDiv= hDiv= setDiv;
    	}
        else {
        	Display("ERROR - subSampling Mode "+subSamplingMode);
        }
		
		// A refused colour mode falls back to MONO8, and bitspixel and stCM are reset so that the
		// image memory and the ImageJ image follow.
		ret=ueye.is_SetColorMode(pHIDS.getValue(), setCM);
		if(ret!=0){
			// color model not supported
			st="ERROR (BACK TO MONO_8)";
			setCM= IS_CM_MONO8;
			bitspixel=8;
			ueye.is_SetColorMode(pHIDS.getValue(), setCM);
			stCM="8-bit Black";
		}
		else
			st="SUCCES";
		Display(st+" - IS_SetColorMode");
	
		ImgSize= new UEYE.IS_SIZE2D();
		// A 2560x2048 sensor with hDiv and vDiv of 2 gives a 1280x1024 image.
		ImgSize.Width= MaxWidth/hDiv;
		ImgSize.Height= MaxHeight/vDiv;

		uBytesPerPixel= ((bitspixel+7)/8);
		uImageSize= ImgSize.Width*ImgSize.Height;
		
		imp= IJ.createImage("IDS Cam",stCM, ImgSize.Width, ImgSize.Height, 1);
		ip= imp.getProcessor();
		ist= imp.createEmptyStack();
		
		Calibration cal=imp.getCalibration();
		cal.setUnit(unit);
		// A calibration of 0.5 units per pixel at x1 becomes 1.0 with setDiv 2; Close reverses
		// this.
		cal.pixelWidth=calib*setDiv;
		cal.pixelHeight=calib*setDiv;
		
		// The chosen array is the image's own pixel array, so the loop's copies change the
		// displayed image directly.
		switch(uBytesPerPixel) {
		case 1:
			pix8 = (byte[])ip.getPixels();
			break;
		case 2:
			pix16 = (short[])ip.getPixels();
			break;
		case 4:
			pix32 = (int[])ip.getPixels();
			break;
		}
		
		//Allocate memory
		ppcImgMem= new PointerByReference();
		pid = new IntByReference();
		
		// The camera memory uses the same size and depth as the ImageJ image, so the loop can copy
		// it row for row.
		ret= ueye.is_AllocImageMem( pHIDS.getValue(), ImgSize.Width, ImgSize.Height, bitspixel, ppcImgMem, pid);
		Display("INFO - BPP : "+bitspixel);
		Display("INFO - Memory size : "+uImageSize);
		if(ret!=0) Display("ERROR - IS_allocMem");
		else {
			Display("SUCCESS - pid : "+pid.getValue());
			Display("SUCCESS - ppcImgMem : "+ppcImgMem.getValue());
		}
		
		ret= ueye.is_SetImageMem(pHIDS.getValue(), ppcImgMem.getValue(), pid.getValue());
		if(ret!=0) st="ERROR";
		else st="SUCCES";
		Display(st+" - IS_SetImageMem");
		
		Display("INFO - Width : "+ImgSize.Width);
		Display("INFO - Height : "+ImgSize.Height);
		Display("Structure Size : "+ImgSize.size());

        // Sends ImgSize to the driver's AOI call so the camera image matches the reduced size.
        ret= set_AOI_Size(5, ImgSize);
		if(ret!=0) st="ERROR ("+ret+")";
		else st="SUCCES";
		Display(st+" - IS_AOI");

		// Search maxClock
		Pointer range= new Memory(12);

		// Fills three ints that are read below as minimum, maximum and increment.
		ret= ueye.is_PixelClock(pHIDS.getValue(), 3, range, 12);
		if(ret!=0) st="ERROR";
		else st="SUCCES";
		Display(st+" - IS_PixelClock");
		
		if(ret==0) { // success in is_PixelClock
			st="INFO - "+range.getInt(0)+ " "+range.getInt(4)+ " "+range.getInt(8)+ " ";
			Display(st);
		}
		
		maxClock= range.getInt(4);
		minClock= range.getInt(0);
		incClock= range.getInt(8);
				
		// A range of 5 to 43 with step 2 gives 19 steps; with no increment, a second call fills
		// nbInc with the size of the clock list read below.
		nbInc= 0;
		if(incClock!=0)
			nbInc= (maxClock- minClock)/ incClock;
		else {
            IntByReference inc = new IntByReference();
            ueye.is_PixelClock(pHIDS.getValue(), 1, inc.getPointer(), 4);
            nbInc= inc.getValue();
		}
		
		// Set the pixel clock at a quarter of its range
		if(incClock!=0) {
			IntByReference newClock=new IntByReference();
			// With the range 5 to 43 and step 2: 5 + 2*19/4 = 5 + 9 = 14. Only a clock range is
			// set here; with a list, the current clock is kept and the list is read into
			// arrayClock for the slider.
			newClock.setValue(minClock+incClock*nbInc/4);
			ret= ueye.is_PixelClock(pHIDS.getValue(), 6, newClock.getPointer(), 4);
			if(ret!=0) st="ERROR";
			else st="SUCCES";
			Display(st+" - IS_SetpixelClock");
		}
		else {
			// The list holds nbInc four-byte entries; stateChanged snaps the clock slider onto
			// them.
			arrayClock = new Memory(4*nbInc);
			ret= ueye.is_PixelClock(pHIDS.getValue(), 2, arrayClock, 4*nbInc);
			if(ret!=0) st="ERROR";
			else st="SUCCES";
			Display(st+" - IS_SetpixelClock - set Array Clock ");
		}

		if(setAutoGain(autoGain,gain)) 	st="SUCCES";
		else st="ERROR";
		Display(st+" - IS_SetAuto Gain On");

		if(autoWB) {
			ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_WHITEBALANCE, enable, disable);
			if(ret!=0) st="ERROR";
			else st="SUCCES";
			Display(st+" - IS_SetAuto WB On");
			ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_SENSOR_WHITEBALANCE, enable, disable);
		}

		ret= ueye.is_SetAutoParameter(pHIDS.getValue(), IS_SET_ENABLE_AUTO_FRAMERATE, disable, disable);
		if(ret!=0) st="ERROR";
		else st="SUCCES";
		Display(st+" - IS_SetAuto FrameRate Off");
		
		if(autoShutter) {
			if(setAutoShutter(autoShutter,0)) 	st="SUCCES";
			else st="ERROR";
			Display(st+" - IS_SetAuto Shutter On");
		}
        
        // Live capture starts before the one-second pause, and the frame rate is read after it;
        // that reading seeds dblFPS for the recording dialog and the sync countdowns.
        ret=ueye.is_CaptureVideo(pHIDS.getValue(), 1);
        if(ret!=0) Display("ERROR - IS_Capture");
        try {
            Thread.sleep(1000);
        }catch(InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        
        // Get the current frame rate as init value
		ret=ueye.is_GetFramesPerSecond(pHIDS.getValue(),dblFPS);
		if(ret!=0) Display("ERROR - IS_getFR");
		else Display("SUCCESS - FrameRate : "+dblFPS.getValue());
        	
		// The memory address is cached here once, so the loop reads the same buffer for the whole
		// session.
		pcImgMem= ppcImgMem.getValue();
		imp.show();
		
		// Init AOI
		if(AOIsupp){
			AOI_pos_min= new UEYE.IS_SIZE2D();
			AOI_pos_inc= new UEYE.IS_SIZE2D();
			AOI_size_inc= new UEYE.IS_SIZE2D();
			AOI_size_min= new UEYE.IS_SIZE2D();
			            	
        	// A failed query is only logged, and the field keeps whatever was read back; the AOI
        	// sliders later divide by these steps.
        	ret= get_AOI_Size(7, AOI_pos_min);
			if(ret!=0) Display("ERROR - IS_AOI");
			else Display("INFO AOI_pos_min : ("+AOI_pos_min.Width+","+AOI_pos_min.Height+")");
						
        	ret= get_AOI_Size(8, AOI_size_min);
			if(ret!=0) Display("ERROR - IS_AOI");
			else Display("INFO AOI_size_min : ("+AOI_size_min.Width+","+AOI_size_min.Height+")");

        	ret= get_AOI_Size(17, AOI_pos_inc);
			if(ret!=0) Display("ERROR - IS_AOI");
			else Display("INFO AOI_pos_inc : ("+AOI_pos_inc.Width+","+AOI_pos_inc.Height+")");

        	ret= get_AOI_Size(18, AOI_size_inc);
			if(ret!=0) Display("ERROR - IS_AOI");
			else Display("INFO AOI_size_inc : ("+AOI_size_inc.Width+","+AOI_size_inc.Height+")");
		}
		
		// The AOI starts as the whole image, matching the starting positions of the AOI sliders.
		AOI_rect= new UEYE.RECT.ByReference();
		AOI_rect.x=0;
		AOI_rect.y=0;
		AOI_rect.cx=ImgSize.Width;
		AOI_rect.cy=ImgSize.Height;

        DoubleByReference pFPS= new DoubleByReference();
    	ret= ueye.is_SetFrameRate(pHIDS.getValue(), expFPS,pFPS );
		Display("INFO - wanted FrameRate : "+ expFPS + "("+pFPS.getValue()+")");

		showControlDialog();

        // Frames until the next fps refresh. The loop takes two off per pass, so at 25 fps (rdFPS
        // 13) the next refresh comes after seven passes.
        int rdFPS = 0;
		if(bitspixel==10)
    		ip.setMinAndMax(1, 1023);
		if(bitspixel==12)
    		ip.setMinAndMax(1, 4095);

		// ImageJ's key listener is removed from the window and canvas and this one added, so
		// keyPressed sees keys first and passes unhandled ones on; Close removes this listener
		// again.
		win=  imp.getWindow();
	    canvas= win.getCanvas();
	    win.removeKeyListener(IJ.getInstance());
	    canvas.removeKeyListener(IJ.getInstance());
		win.addKeyListener(this);
		canvas.addKeyListener(this);
		ImagePlus.addImageListener(this);
		
		sync= null;
		if(syncSupp) {
			if(debug) Display("COM interface (GetSync.jar) found");
			sync= new listenCOM();
			sync.setPort(comPort);
			sync.setPriority(Thread.MAX_PRIORITY);
			sync.start();
			// If the port does not report started within 3000 ms, the thread is interrupted and
			// COM support is turned off for this session.
			if(!sync.isStarted(3000)) {
				Display("Warning : Cannot initialize COM port");
				IJ.showMessage("Warning", "Cannot initialize COM port!!!");
				sync.interrupt();
				sync= null;
				syncSupp= false;
			}
		}
		
		// Starting levels: RTS high and DTR low.
		if(syncSupp) {
			sync.sendRTS(true);
			sync.sendDTR(false);
		}
		
		// Countdowns in loop passes, one per frame or per wait timeout: synchroWait times the LED
		// flash, synchroWaitProto the proto cycle and synchroStart a delayed snap.
		long synchroWait=0;
		long synchroWaitProto=0;
		long synchroStart=0;
		boolean cb_acqProto= false;
		boolean dtrPulse= false;
		
		// On Windows an auto-reset event, initially unset, is created and registered with the
		// driver; elsewhere is_WaitEvent waits inside the driver. The event is enabled on both.
		hEvent=new WinNT.HANDLE();
		if(isWindows()){
			hEvent=Kernel32.INSTANCE.CreateEvent(null, false, false, null);
			ueye.is_InitEvent(pHIDS.getValue(), hEvent, 0);
		}
		ueye.is_EnableEvent(pHIDS.getValue(), 0);
		
		// Words collected for the next recorded slice label; the recording branch clears it after
		// adding a slice.
		String meta="";
		IntByReference LED= new IntByReference();
		boolean LEDblk=true;
		// The loop sends value 2 at start and when a flash ends, and 3 to light a flash or blink.
		LED.setValue(2);
		ueye.is_IO(pHIDS.getValue(), 9, LED.getPointer(), 4);
		
		while(Active) {
			// If the ImageJ instance is gone, the COM thread is stopped and the camera closed
			// before leaving the loop.
			if(IJ.getInstance()==null) {
				if(syncSupp)
					sync.interrupt();
				sync=null;
				Close();
				break;
			}
        	
			// Wait for events

			if(isWindows())
				Kernel32.INSTANCE.WaitForSingleObject(hEvent, 2000);
			else {
				// Both waits time out after 2000 ms; the loop then goes on and copies the buffer
				// as if a frame had arrived.
				ret= ueye.is_WaitEvent(pHIDS.getValue(), 0, 2000);
			}
			
			if(syncSupp) {
				if(synchroWait>0){
					synchroWait--;
					if(synchroWait==0) {
						LED.setValue(2);
						ueye.is_IO(pHIDS.getValue(), 9, LED.getPointer(), 4);
					}
				}
				// A delayed snap waits delay seconds times fps passes: 3 s at 25 fps gives 75.
				if(synchroStart>0){
					synchroStart--;
					if(synchroStart==0)
						startRecording(KeyEvent.VK_M);
				}
				// The proto cycle keeps DTR high for half a second's worth of passes, then takes a
				// snap and keeps DTR low for proto_periode minus half a second: at 25 fps with a
				// 10 s period, 12 passes high and 237 low.
				if(synchroWaitProto>0){
					synchroWaitProto--;
					if(synchroWaitProto==0) {
						if(cb_acqProto) {
				    		startRecording(KeyEvent.VK_M);
				    		cb_acqProto= false;
				    		sync.sendDTR(cb_acqProto);
				    		synchroWaitProto= (int) (dblFPS.getValue()*(proto_periode-0.5));
						}
						else {
							synchroWaitProto= (int) (dblFPS.getValue()*0.5);
							cb_acqProto= true;
				    		sync.sendDTR(cb_acqProto);					
						}
					}
				}
				// A DTR pulse from SPACE lasts one frame; DTR then follows the proto cycle again.
				if(dtrPulse) {
					dtrPulse= false;
					sync.sendDTR(cb_acqProto);
				}
				// RTS mode 1 toggles RTS on every pass, so its edges follow the frames.
				if(cbi_rts==1)
					sync.switchRTS();
				
				if(cbi_led==1) {
					LED.setValue((LEDblk)? 3 : 2);
					ueye.is_IO(pHIDS.getValue(), 9, LED.getPointer(), 4);
					LEDblk= !LEDblk;
				}
					
				// DSR is polled once per pass. A DSR flash lasts a tenth of a second's worth of
				// passes, at least one: 25 fps gives 2.
				if(sync.isDSR()) {
					if(cb_sync)
						meta="sync ";
					if(cb_syncbip)
						IJ.beep();
					if(cbi_rts==2)
						sync.switchRTS();
					if((cbi_led==2)&&(synchroWait<=0)) {
						LED.setValue(3);
						ueye.is_IO(pHIDS.getValue(), 9, LED.getPointer(), 4);
						// (int) applies to the rate before dividing, so 29.9 fps gives 29/10 = 2.
						synchroWait= (int) dblFPS.getValue()/10;
						synchroWait= (synchroWait<1)?1:synchroWait;
					}
				}
				
				// A CTS pulse can mark the next slice, toggle recording, snap at once or start the
				// delayed snap countdown, depending on the sync options.
				if(sync.isCTS()) {
					if(cb_top)
						meta=meta+"top ";
					if(cb_vidAcq)
						startRecording(KeyEvent.VK_V); // V : trig on/off
					if(cb_snap){
						if(delay==0)
							startRecording(KeyEvent.VK_M);
						else
							synchroStart= (int) (dblFPS.getValue()*delay);
					}
					if(cb_beep)
						IJ.beep();
				}
				
				// Adds the mark word; a running proto cycle is stopped with DTR low, otherwise one
				// starts when cb_proto is set. The flag is cleared so that each press is handled
				// once.
				if(SPACE) { // when SPACE was pressed
					meta=meta+"mark "; 
					if(synchroWaitProto>0) {
						synchroWaitProto= 0;
						cb_acqProto= false;
			    		sync.sendDTR(cb_acqProto);					
					}
					else{
				    	if(cb_proto) {
							synchroWaitProto= (int) (dblFPS.getValue()*0.5);
				    		Display("Open shutter "+synchroWaitProto);
				    		cb_acqProto= true;
				    		sync.sendDTR(cb_acqProto);
				    	}
				    }
					if(cb_dtr) {
						dtrPulse= true;
						sync.sendDTR(true);
					}
					SPACE= false;
				}
			}
			//bypass display if windows lost /closed:
			if(null!=imp.getWindow()) {

				// Copies the AOI from camera memory into the image array, row by row when the AOI
				// is narrower than the image. Row i is read from offset i*width*bytes and stored
				// at index x+(y+i)*width, so the AOI keeps its place in the image: with width 1280
				// and an AOI at x=100, y=50, row 0 starts at index 64100. A full-width AOI is
				// copied in one read starting at row y.
				switch(uBytesPerPixel) {
					case 1:
						if(AOI_rect.cx<ImgSize.Width) {
							for(int i=0; i<AOI_rect.cy; i++)
								pcImgMem.read(i*ImgSize.Width, pix8, AOI_rect.x+(AOI_rect.y+i)*ImgSize.Width , AOI_rect.cx);
						}
						else
							pcImgMem.read(0, pix8, AOI_rect.y*ImgSize.Width , uImageSize); // full Image without shift
						break;
					case 2:
						if(AOI_rect.cx<ImgSize.Width) {
							for(int i=0; i<AOI_rect.cy; i++)
								pcImgMem.read(i*ImgSize.Width*uBytesPerPixel, pix16, AOI_rect.x+(AOI_rect.y+i)*ImgSize.Width , AOI_rect.cx);
						}
						else
							pcImgMem.read(0, pix16, AOI_rect.y*ImgSize.Width , uImageSize);
						break;
					case 4:
						if(AOI_rect.cx<ImgSize.Width) {
							for(int i=0; i<AOI_rect.cy; i++)
								pcImgMem.read(i*ImgSize.Width*uBytesPerPixel, pix32, AOI_rect.x+(AOI_rect.y+i)*ImgSize.Width , AOI_rect.cx);
						}
						else
							pcImgMem.read(0, pix32, AOI_rect.y*ImgSize.Width , uImageSize);
						break;
				}

				Prefs.set("Cam.newImage",true);
				// While recording, each pass crops the frame to the AOI and appends it, labelled
				// with meta plus the elapsed microseconds, counting MaxImage down; at 0,
				// startRecording(R) ends the recording as a second R press would.
				if((bsav) && (!end)) {
					if(MaxImage>0) {
						MaxImage--;
						meta=meta+(System.nanoTime()/1000-StartTime);
					
						ImagePlus dimp= imp.duplicate();
						ImageProcessor dip = dimp.getProcessor();  
						dip.setRoi(AOI_rect.x, AOI_rect.y, AOI_rect.cx, AOI_rect.cy);
					
						ist.addSlice( meta , dip.crop());
						meta= "";
					}
					else {
						// send a RTS signal
						if(syncSupp&&(cbi_rts==3)) {
							sync.sendRTS(true);
						}
						startRecording(KeyEvent.VK_R);
					}
				}

				// With Vis. off ticked, the display is not redrawn during recording; frames are
				// still copied and recorded.
				if(!bsav || !bHide) // Only update if not in record or no hide option
					imp.updateAndDraw();
				
				// See rdFPS: two are taken off per pass, and the refresh runs once the count drops
				// below zero.
				rdFPS--;
				if(--rdFPS<0) {
					ret=ueye.is_GetFramesPerSecond(pHIDS.getValue(),dblFPS);
			    		if(ret!=0) st="error";
				    	else {
				    		rdFPS= (int) Math.round(dblFPS.getValue()/2);
			    			st=String.format("%.1f fps",dblFPS.getValue());					    			
				    	}
						lb_FPS.setText(st);
		
						// During recording the refresh also updates the remaining image count and,
						// in RTS mode 3, lowers RTS.
						if(bsav && !end) {
							if(syncSupp&&(cbi_rts==3)) {
								sync.sendRTS(false);
							}
							sb_left.setText("Recording "+MaxImage+" images");
						}
						
						// With auto gain or auto shutter, the sliders follow the camera's current
						// values. The updates are queued to the Swing thread, and the resulting
						// stateChanged calls send nothing back because the auto flags block it.
						if(autoGain){
							gain=ueye.is_SetHWGainFactor(pHIDS.getValue(), 32768,gain);
							SwingUtilities.invokeLater(new Runnable() { public void run() { sl_gain.setValue(gain); } });
						}
						if(autoShutter) {
			                DoubleByReference exp= new DoubleByReference();
			                ueye.is_Exposure(pHIDS.getValue(), 7, exp.getPointer(), 8);
			                SwingUtilities.invokeLater(new Runnable() { public void run() { sl_expTime.setValue((int) (1000*exp.getValue())); } });
						}
				}
			}
			else { // No display => stop acquisition
				// A closed image window also stops the COM thread, closes the camera and leaves
				// the loop.
				if(syncSupp)
					sync.interrupt();
				sync=null;
				Close();
				break;				
			}
		}
		
		if(debug) Display("DEBUG:syncsupp="+syncSupp);

		// Stops a COM thread still running when the loop ends through Active being cleared.
		if(sync!=null) {
			sync.interrupt();
			sync= null;
		}
	}
	
	/**
	 * Keys use the IDScam prefix, and a missing key keeps the field's current value. calib and
	 * unit are loaded here but saved only by Close after confirmation, not by saveValues.
	 */
	void loadDefaultValues() {
		 ListCam=Prefs.get("IDScam.ListCam", ListCam);
		 calib=Prefs.get("IDScam.calib", calib);
		 unit=Prefs.get("IDScam.unit", unit);
		 autoGain=Prefs.get("IDScam.autoGain", autoGain);
		 expFPS= (int) Prefs.get("IDScam.expFPS", expFPS);
		 LOOKANDFEEL= Prefs.get("IDScam.LaF", LOOKANDFEEL);
		 syncSupp= Prefs.get("IDScam.syncSupp", syncSupp);
		 comPort= (int) Prefs.get("IDScam.comPort", comPort);
		 debug= Prefs.get("IDScam.debug",debug);
		 Rgain= (int) Prefs.get("IDScam.Rgain",Rgain);
		 Ggain= (int) Prefs.get("IDScam.Ggain",Ggain);
		 Bgain= (int) Prefs.get("IDScam.Bgain",Bgain);
		 
		 cb_sync= Prefs.get("IDScam.cb_sync",cb_sync);
		 cb_top= Prefs.get("IDScam.cb_top",cb_top);
		 cb_vidAcq= Prefs.get("IDScam.cb_vidAcq",cb_vidAcq);
		 cb_snap= Prefs.get("IDScam.cb_snap",cb_snap);
		 cb_beep= Prefs.get("IDScam.cb_beep",cb_beep);

		 cb_dtr= Prefs.get("IDScam.cb_dtr",cb_dtr);
		 cbi_rts= (int) Prefs.get("IDScam.cbi_rts",cbi_rts);
		 cbi_led= (int) Prefs.get("IDScam.cbi_led",cbi_led);
		 cb_syncbip= Prefs.get("IDScam.cb_syncbip",cb_syncbip);
	}
	
	/**
	 * Writes the current settings back under the same keys loadDefaultValues reads; Close calls it
	 * before stopping the camera.
	 */
	void saveValues() {
		Prefs.set("IDScam.autoGain", autoGain);
		
		Prefs.set("IDScam.ListCam", ListCam);
		Prefs.set("IDScam.expFPS", expFPS);
		Prefs.set("IDScam.LaF", LOOKANDFEEL);
		Prefs.set("IDScam.syncSupp", syncSupp);
		Prefs.set("IDScam.comPort", comPort);
		Prefs.set("IDScam.debug",debug);
		Prefs.set("IDScam.Rgain",Rgain);
		Prefs.set("IDScam.Ggain",Ggain);
		Prefs.set("IDScam.Bgain",Bgain);

		Prefs.set("IDScam.cb_top",cb_top); 
		Prefs.set("IDScam.cb_sync",cb_sync);
		Prefs.set("IDScam.cb_vidAcq",cb_vidAcq); 
		Prefs.set("IDScam.cb_snap",cb_snap);
		Prefs.set("IDScam.cb_beep",cb_beep);

		Prefs.set("IDScam.cb_dtr",cb_dtr);
		Prefs.set("IDScam.cbi_rts",cbi_rts);
		Prefs.set("IDScam.cbi_led",cbi_led);
		Prefs.set("IDScam.cb_syncbip",cb_syncbip); 
	}
	
	/**
	 * Keys with modifiers are passed to ImageJ first and still handled below, so Shift+S reaches
	 * ImageJ and also takes a snapshot. ESC is swallowed, and M has no case here, so Multi-snap
	 * comes only from the sync signals.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		
		int keyCode = e.getKeyCode();
		int flags = e.getModifiers();
		if (flags!=0)
			IJ.getInstance().keyPressed(e);
		
        switch(keyCode) {
        	case KeyEvent.VK_ESCAPE:
        		return;
        	case KeyEvent.VK_SPACE:
	            SPACE= true;
        		return;
	       case KeyEvent.VK_S:
         	case KeyEvent.VK_R:
         case KeyEvent.VK_V:
        	 startRecording(keyCode);
        	 return;
         case KeyEvent.VK_P:
        	 // P alternates between freezing and restarting live capture; bplay tracks which one
        	 // comes next.
        	 if(bplay) {
	            ueye.is_FreezeVideo(pHIDS.getValue(), 1);
            	sb_left.setText("Paused");
        	 }
        	 else {
	        	ueye.is_CaptureVideo(pHIDS.getValue(), 1);
            	sb_left.setText("Acquiring at "+getSpeed());
        	 }
        	 bplay=!bplay;
        	 return;
         case KeyEvent.VK_Z:
         	// Runs ImageJ's Set... command with the AOI centre: x=100 and cx=640 give x=420.
         	int xCenter = AOI_rect.x + AOI_rect.cx / 2;
         	int yCenter = AOI_rect.y + AOI_rect.cy / 2;
     		IJ.run("Set... ", "x="+xCenter+" y="+yCenter);
        	return;
         // C opens the colour gain dialog only in packed RGB mode.
         case KeyEvent.VK_C:
        	 if(setCM==IS_CM_RGBA8_PACKED) {
        		 if(colorDiag==null) 
        			 showColorDialog();
        		 else
        			 colorDiag.setVisible(true);
        	 }
        	 return;
         // Turns the current selection into AOI slider steps. decal is the selection's offset
         // within a position step and is added to the width so the AOI still reaches the
         // selection's right edge: x=103 with step 4 gives X=25 and decal 3, and width 200 with
         // size step 2 gives (200+3)/2 = 101 steps. Each setSlider fires stateChanged, which sends
         // a new AOI.
         case KeyEvent.VK_A:
        	 if(!AOIsupp)
        		 return;
        	 Rectangle r = imp.getProcessor().getRoi();
        	 lb_AOIX.setText(""+r.x/ AOI_pos_inc.Width);
        	 setSlider(lb_AOIX, sl_AOIX);
        	 int decal= r.x % AOI_pos_inc.Width;
        	 lb_AOIY.setText(""+r.y/ AOI_pos_inc.Height);
        	 setSlider(lb_AOIY, sl_AOIY);
        	 lb_AOICX.setText(""+ ((r.width<=AOI_size_min.Width)?AOI_size_min.Width/AOI_size_inc.Width: ((r.width+decal)/AOI_size_inc.Width)));
        	 setSlider(lb_AOICX, sl_AOICX);
        	 lb_AOICY.setText(""+ ((r.height<=AOI_size_min.Height)?AOI_size_min.Height/AOI_size_inc.Height: r.height/AOI_size_inc.Height));
        	 setSlider(lb_AOICY, sl_AOICY);
        	 return;
         // E breaks out of the switch to the code below; every other case returns before it.
         case KeyEvent.VK_E:
        	break;
         default:
        	 // Keys with modifiers were passed above, once.
        	 if(flags==0)
        		 IJ.getInstance().keyPressed(e);
        	 return;
        }
        
        // Use the current ROI as auto brightness AOI
		UEYE.RECT.ByReference AOI_new= new UEYE.RECT.ByReference();
    	// ImageProcessor.getRoi gives the whole image when nothing is selected, so E without a
    	// selection sends the full image as the auto brightness area.
    	Rectangle r = imp.getProcessor().getRoi();
    	AOI_new.x= r.x;
    	AOI_new.y= r.y;
    	AOI_new.cx= r.width;
    	AOI_new.cy= r.height;
		int ret= set_AOI_Rect(48, AOI_new);
		if(ret!=0)
			Display("ERROR - IS_AOI_AUTO_BRIGHTNESS_SET_AOI");
	}

	@Override
	public void keyReleased(KeyEvent arg0) {}
	@Override
	public void keyTyped(KeyEvent arg0) {}
	
	@Override
	public void imageOpened(ImagePlus imp) {
	}
	/**
	 * Closing the live image closes the camera. The loop may then call Close again when it finds
	 * no window, and the Active guard keeps the camera teardown to one run.
	 */
	@Override
	public void imageClosed(ImagePlus imp2) {
		if(imp2==imp) {
			Close();
			return;
		}
	}
	@Override
	public void imageUpdated(ImagePlus imp) {
	}

	/**
	 * Routes messages to standard error when console is set, and to the ImageJ log otherwise.
	 */
	void Display(String st) {
		if(console)
			System.err.println(st);
		else IJ.log(st);
	}

	/**
	 * Camera teardown runs once, guarded by Active; dialogs, key listeners and the image
	 * listener are released on every call.
	 */
	void Close() {
		
		if(Active) {
			// Active is cleared first so that the acquisition loop stops at its next check, before
			// events and image memory are released below.
			Active=false;
			IJ.wait(500);
			
			ueye.is_DisableEvent(pHIDS.getValue(), 0);
			if(isWindows()){
					ueye.is_ExitEvent(pHIDS.getValue(), 0);
					Kernel32.INSTANCE.CloseHandle(hEvent);
			}
			
			// If the image calibration was edited, it is converted back to the x1 value: a pixel
			// width of 1.0 with setDiv 2 stores 0.5.
			if(imp!=null) {
				Calibration cal= imp.getCalibration();
				if(cal.pixelWidth!=calib*setDiv) {
					unit= cal.getUnit();
					calib= cal.pixelWidth/setDiv;
					calibChanged=true;
				}
			}
	
			if(calibChanged && IJ.showMessageWithCancel("Settings","Calibration changed, replace?")) {
				Prefs.set("IDScam.calib", calib);
				Prefs.set("IDScam.unit", unit);
			}
	
			// Settings are saved first; then live video stops, the image memory is freed with the
			// address and id from allocation, and the camera exits last.
			saveValues();
			int ret=ueye.is_StopLiveVideo(pHIDS.getValue(), 1);
			if(ret!=0) Display("ERROR - IS_StopLive");
				
			// ppcImgMem is null only if Close runs before run() allocates memory, for example
			// after a cancelled init dialog.
			if(ppcImgMem!=null) {
				ret=ueye.is_FreeImageMem(pHIDS.getValue(), ppcImgMem.getValue(), pid.getValue());
				if(ret!=0) Display("ERROR - IS_FreeImageMem");
				else Display("SUCCES - Free Image Memory");
			}
	
			ret= ueye.is_ExitCamera(pHIDS.getValue());
			if(ret!=0) Display("ERROR - Closing IDS Cam");
			else Display("SUCCES - Closing IDS Cam");
		}

		// The dialogs are disposed on every call, even when the camera was already closed.
		if(colorDiag!=null)
			colorDiag.dispose();

		if(dialog!=null)
			dialog.dispose();
		
		// Removes only this listener; the ImageJ listener removed in run() is not added back.
		if(win!=null)
			win.removeKeyListener(this);
		if(canvas!=null)
			canvas.removeKeyListener(this);
		ImagePlus.removeImageListener(this);
    }
}
