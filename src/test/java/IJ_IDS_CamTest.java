/*
 * Drives the IJ_IDS_Cam plugin end to end inside a running ImageJ and checks the log, the images,
 * the calibration and the camera settings it leaves behind. Each test starts the menu command on a
 * thread named so that ImageJ gives it macro options. It then polls, mostly 200 times at 50 ms,
 * until the live image, a dialog or a named image appears. Environment variables set through the C
 * library, and ImageJ preferences reset before each test, choose how many cameras the native
 * library reports and which sync options start enabled. After each test the live image is closed
 * until the plugin logs that the camera is closed, and every other image is closed without saving.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;

import ij.CommandListener;
import ij.Executer;
import ij.IJ;
import ij.ImageJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.measure.Calibration;

import java.awt.Choice;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The plugin's jobs as ImageJ runs them: the menu command "IJ IDS Cam" on the camera stand-in,
 * its dialogs answered by macro options or by their buttons, keys given to the live image's
 * canvas on the Swing thread, and the live image closed to end it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IJ_IDS_CamTest {
	/**
	 * Binds the C library's setenv so that tests can change the process environment that the
	 * native camera library reads; System.getenv offers no way to set a variable.
	 */
	interface LibC extends Library {
		int setenv(String name, String value, int overwrite);
	}

	static final LibC libc= Native.load("c", LibC.class);
	/**
	 * The leading space keeps this key apart from the options it is appended to.
	 */
	static final String MONO8= " mono=[Mono 8 bits]";
	/**
	 * Holds the thread of the latest launch so that tests can join it once the command has
	 * returned.
	 */
	static Thread run;

	@BeforeAll
	static void imagej() {
		// Reuses a running ImageJ so that a second instance is never created.
		if(IJ.getInstance()==null) new ImageJ();
	}

	@BeforeEach
	void defaults() {
		// Two cameras is the count the startup test expects to see logged, and an empty clock step
		// restores the pixel-clock behaviour that one test changes; the final 1 makes setenv
		// overwrite an existing value.
		libc.setenv("UEYE_STUB_CAMERAS", "2", 1);
		libc.setenv("UEYE_STUB_CLOCK_STEP", "", 1);
		// Clears the stored plugin preferences so that each test starts with the chooser, sync and
		// video options off, whatever the last test saved on close.
		for(String key : new String[] {"ListCam", "syncSupp", "cb_vidAcq", "cb_snap", "cb_dtr"})
			Prefs.set("IDScam."+key, false);
		Prefs.set("IDScam.cbi_rts", 0);
		Prefs.set("IDScam.cbi_led", 0);
		// Empties the Log window so that assertLog only sees messages from this test.
		IJ.log("\\Clear");
	}

	@AfterEach
	void closeImages() throws Exception {
		// Stops a camera still live after a failed assertion, so the next test can open it again.
		IJ_IDS_Cam cam= plugin();
		if(cam!=null) stop(cam);
		// A null ID list means no images are open; changes is cleared so that close does not ask
		// to save.
		for(int id : WindowManager.getIDList()==null? new int[0] : WindowManager.getIDList()) {
			ImagePlus imp= WindowManager.getImage(id);
			imp.changes= false;
			imp.close();
		}
	}

	/** Runs the menu command on its own thread, its dialogs answered by options, or shown. */
	static void launch(String options) {
		// ImageJ's Macro.getOptions hands options only to threads whose name starts with Run$_, so
		// this name lets the plugin's dialogs read them; null options leave the dialogs shown.
		run= new Thread(() -> IJ.run("IJ IDS Cam", options), "Run$_camera");
		run.start();
	}

	static IJ_IDS_Cam plugin() {
		// The plugin is found as a key listener on the live image's canvas; a null result means no
		// live window is open yet.
		ImagePlus imp= WindowManager.getImage("IDS Cam");
		if(imp!=null && imp.getWindow()!=null)
			for(KeyListener l : imp.getCanvas().getKeyListeners())
				if(l instanceof IJ_IDS_Cam) return (IJ_IDS_Cam) l;
		return null;
	}

	/** Waits for the live loop to show its first fps reading. */
	static IJ_IDS_Cam live() throws Exception {
		// Polls for up to 10 s; an empty fps label means the live loop has not yet timed a frame.
		for(int i=0; i<200; i++) {
			IJ_IDS_Cam cam= plugin();
			if(cam!=null && !cam.lb_FPS.getText().isEmpty()) return cam;
			Thread.sleep(50);
		}
		// fail is generic, so its declared return satisfies the method; it always throws.
		return fail("no live image:\n"+IJ.getLog());
	}

	/** Runs r on a thread whose dialogs are answered by the macro options. */
	static void answered(String options, Runnable r) throws Exception {
		// Setting the options on the new thread itself lets any dialog that r opens take its
		// answers from them, and the join gives up after 20 s.
		Thread t= new Thread(() -> { Macro.setOptions(Thread.currentThread(), options); r.run(); }, "Run$_answer");
		t.start();
		t.join(20000);
	}

	/**
	 * Closes the live image as a user does and waits until the camera is closed, answering OK
	 * when Close asks to save a changed calibration.
	 */
	static void stop(IJ_IDS_Cam cam) throws Exception {
		// Clearing the log first makes sure the Closing IDS Cam message counted is from this
		// close.
		IJ.log("\\Clear");
		cam.imp.close();
		// Waits up to 10 s; on each pass any showing Settings dialog gets an OK, queued with
		// invokeLater so this loop is not blocked.
		for(int i=0; i<200 && !IJ.getLog().contains("Closing IDS Cam"); i++) {
			for(Window w : Window.getWindows())
				if(w instanceof GenericDialog && w.isShowing() && "Settings".equals(((Dialog) w).getTitle()))
					EventQueue.invokeLater(() -> press((GenericDialog) w, 0));
			Thread.sleep(50);
		}
	}

	/** Waits for the next plugin dialog, lets set fill it in, then presses OK or Cancel. */
	static void answer(Consumer<GenericDialog> set, boolean ok) throws Exception {
		// Takes the first showing GenericDialog of any title, so only one plugin dialog may be
		// open at a time.
		GenericDialog gd= (GenericDialog) window(GenericDialog.class, null);
		set.accept(gd);
		// Button 0 is taken as OK and 1 as Cancel; waiting until the dialog hides keeps the next
		// answer from finding the same dialog again.
		EventQueue.invokeAndWait(() -> press(gd, ok? 0 : 1));
		while(gd.isShowing()) Thread.sleep(20);
	}

	static void press(GenericDialog gd, int button) {
		// Calls the dialog's handler directly with the button as source, as a click does.
		gd.actionPerformed(new ActionEvent(gd.getButtons()[button], ActionEvent.ACTION_PERFORMED, ""));
	}

	static Window window(Class<?> type, String title) throws Exception {
		for(int i=0; i<200; i++) {
			for(Window w : Window.getWindows())
				if(type.isInstance(w) && w.isShowing() && (title==null || title.equals(((Dialog) w).getTitle()))) return w;
			Thread.sleep(50);
		}
		return fail("no dialog "+title);
	}

	static void key(IJ_IDS_Cam cam, int code) throws Exception {
		// invokeAndWait makes the key fully handled on the event thread before the test goes on.
		EventQueue.invokeAndWait(() -> press(cam, code));
	}

	static void press(IJ_IDS_Cam cam, int code) {
		// Every listener gets the event, ImageJ's own included, with no modifiers and the key code
		// as its character.
		for(KeyListener l : cam.canvas.getKeyListeners())
			l.keyPressed(new KeyEvent(cam.canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, (char) code));
	}

	static ImagePlus image(String title) throws Exception {
		for(int i=0; i<200; i++) {
			ImagePlus imp= WindowManager.getImage(title);
			if(imp!=null) return imp;
			Thread.sleep(50);
		}
		return fail("no image "+title+"\n"+IJ.getLog());
	}

	static double exposure(IJ_IDS_Cam cam) {
		DoubleByReference exp= new DoubleByReference();
		// Reads the exposure back from the camera through the plugin's own binding and handle,
		// into a JNA double.
		cam.ueye.is_Exposure(cam.pHIDS.getValue(), 7, exp.getPointer(), 8);
		return exp.getValue();
	}

	static void assertLog(String text) {
		// The failure message carries the whole log, to show what was logged instead.
		assertTrue(IJ.getLog().contains(text), "log lacks \""+text+"\":\n"+IJ.getLog());
	}

	@Test
	@Order(1)
	void startEndsWithoutLibraryOnOldVersionAndWithoutCamera() throws Exception {
		String path= System.getProperty("jna.library.path");
		// An unreachable library path makes loading the library fail; the path is restored before
		// the next launch.
		System.setProperty("jna.library.path", "/nonexistent");
		launch(MONO8);
		run.join(10000);
		System.setProperty("jna.library.path", path);
		assertLog("Library libueye_api not found");

		libc.setenv("UEYE_STUB_VERSION", "4.5", 1);
		launch(MONO8);
		run.join(10000);
		libc.setenv("UEYE_STUB_VERSION", "", 1);
		assertLog("WARNING : this version doesn't work with libueye_api < 4.6!");

		libc.setenv("UEYE_STUB_CAMERAS", "0", 1);
		launch(MONO8);
		run.join(10000);
		assertLog("No IDS cam found");
		assertNull(WindowManager.getImage("IDS Cam"));
	}

	@Test
	void startLogsTheCameraAndShowsTheCalibratedLiveImage() throws Exception {
		// Expected 25 fps is checked three ways below: about 25 image updates counted in one
		// second, within 5; a changed frame; and the fps label within 2.
		launch("calibration=0.5 unit=mm gain expected=25"+MONO8);
		IJ_IDS_Cam cam= live();
		for(String line : new String[] {"libueye_API version 4.93", "Found 2 IDS cam", "Model :SC1280M", "Monochrome Model",
				"Max Width  : 1280", "Connected to a USB3 controller", "AOI supported", "binning Mode x2 x4 supported",
				"subSampling Mode x2 x4 supported", "Gain Boost supported"})
			assertLog(line);
		ImagePlus imp= cam.imp;
		assertEquals(1280, imp.getWidth());
		assertEquals(8, imp.getBitDepth());
		Calibration cal= imp.getCalibration();
		assertEquals(0.5, cal.pixelWidth);
		assertEquals("mm", cal.getUnit());
		byte[] before= (byte[]) imp.getProcessor().getPixelsCopy();
		int[] updates= {0};
		ImageListener counter= new ImageListener() {
			public void imageOpened(ImagePlus i) {}
			public void imageClosed(ImagePlus i) {}
			public void imageUpdated(ImagePlus i) { if(i==imp) updates[0]++; }
		};
		ImagePlus.addImageListener(counter);
		Thread.sleep(1000);
		ImagePlus.removeImageListener(counter);
		assertEquals(25, updates[0], 5);
		assertFalse(Arrays.equals(before, (byte[]) imp.getProcessor().getPixels()));
		assertEquals(25, Double.parseDouble(cam.lb_FPS.getText().replace(" fps", "")), 2);
		assertTrue(cam.sb_left.getText().matches("Acquiring at \\d+MB/s \\(USB3\\)"), cam.sb_left.getText());
		assertTrue(cam.sb_center.getText().startsWith("SC1280M"));
	}

	@Test
	void chooserOpensTheChosenCameraAndListsItInUse() throws Exception {
		launch(null);
		// Choosing the second entry opens the second camera; the next dialog is accepted as it is.
		answer(gd -> ((Choice) gd.getChoices().get(0)).select(1), true);
		answer(gd -> {}, true);
		IJ_IDS_Cam cam= live();
		assertLog("SensorID : 33");
		assertLog("Color Model");
		// Camera 2 is open and so listed as in use; index 2 lies past the two cameras and gives
		// error and device ID 0.
		IJ_IDS_Cam.CAMLIST cl= cam.GetCameraList(2);
		assertEquals(1, cl.getDevID(0));
		assertEquals(2, cl.getDevID(1));
		assertTrue(cl.getString(0).endsWith("ready"));
		assertTrue(cl.getString(1).endsWith("in use"));
		assertEquals("error", cl.getString(2));
		assertEquals(0, cl.getDevID(2));
	}

	@Test
	void settingsCancelClosesTheCameraAndNoChooserForOneCamera() throws Exception {
		libc.setenv("UEYE_STUB_CAMERAS", "1", 1);
		Prefs.set("IDScam.ListCam", true);
		launch(null);
		// The first dialog having numeric fields shows it is the settings dialog, so with one
		// camera the chooser is skipped even though ListCam is on.
		answer(gd -> assertNotNull(gd.getNumericFields(), "the chooser was shown"), false);
		run.join(10000);
		assertLog("SUCCES - Closing IDS Cam");
		assertNull(WindowManager.getImage("IDS Cam"));
	}

	@Test
	void unsupportedColourModeFallsBackToMono8() throws Exception {
		// The default camera is a monochrome model, so an RGB mode is refused and the image stays
		// 8-bit.
		launch("gain mono=[RGB 8 bits]");
		IJ_IDS_Cam cam= live();
		assertLog("ERROR (BACK TO MONO_8) - IS_SetColorMode");
		assertEquals(8, cam.imp.getBitDepth());
	}

	@Test
	void binningWithSubsamplingDividesImageAndScalesCalibration() throws Exception {
		launch("calibration=0.5 gain binning=x2 subsampling=x2"+MONO8);
		IJ_IDS_Cam cam= live();
		// Binning x2 and subsampling x2 divide each side by 4: 1280/4 = 320 wide, 256 high, and
		// the 0.5 calibration grows to 0.5*4 = 2.0.
		assertEquals(320, cam.imp.getWidth());
		assertEquals(256, cam.imp.getHeight());
		assertEquals(2.0, cam.imp.getCalibration().pixelWidth);
	}

	@Test
	void controlDialogFieldsRestoreBadValuesAndManualExposureHolds() throws Exception {
		launch("gain expected=25"+MONO8);
		IJ_IDS_Cam cam= live();
		EventQueue.invokeAndWait(() -> {
			// Text that is not a number, and then 9999, are both refused, and the field goes back
			// to 25.
			cam.lb_expFPS.setText("abc");
			cam.lb_expFPS.postActionEvent();
			assertEquals("25", cam.lb_expFPS.getText());
			cam.lb_expFPS.setText("9999");
			cam.lb_expFPS.postActionEvent();
			assertEquals("25", cam.lb_expFPS.getText());
			cam.bxShutter.setSelected(false);
			cam.lb_expTime.setText("2000");
			cam.lb_expTime.postActionEvent();
		});
		// The 2000 typed with the shutter box off reads back from the camera as 2.0 once the live
		// loop has applied it.
		Thread.sleep(1000);
		assertEquals(2.0, exposure(cam), 1e-6);
		EventQueue.invokeAndWait(() -> cam.bxBoost.setSelected(true));
		assertEquals(1, cam.ueye.is_SetGainBoost(cam.pHIDS.getValue(), 32776));
	}

	@Test
	void pixelClockSnapsToTheNeighbouringListValue() throws Exception {
		launch("gain"+MONO8);
		IJ_IDS_Cam cam= live();
		IntByReference clock= new IntByReference();
		// The clock read back is a list entry, not the slider value: moving to 42 lands on 57, and
		// then 50 lands on 40, which the label also shows.
		EventQueue.invokeAndWait(() -> cam.sl_pxlclk.setValue(42));
		cam.ueye.is_PixelClock(cam.pHIDS.getValue(), 5, clock.getPointer(), 4);
		assertEquals(57, clock.getValue());
		EventQueue.invokeAndWait(() -> cam.sl_pxlclk.setValue(50));
		cam.ueye.is_PixelClock(cam.pHIDS.getValue(), 5, clock.getPointer(), 4);
		assertEquals(40, clock.getValue());
		assertEquals("40", cam.lb_pxlclk.getText());
		stop(cam);

		// A clock range with an increment has no list: the slider value is set as it is.
		libc.setenv("UEYE_STUB_CLOCK_STEP", "1", 1);
		launch("gain"+MONO8);
		IJ_IDS_Cam ranged= live();
		EventQueue.invokeAndWait(() -> ranged.sl_pxlclk.setValue(42));
		ranged.ueye.is_PixelClock(ranged.pHIDS.getValue(), 5, clock.getPointer(), 4);
		assertEquals(42, clock.getValue());
	}

	@Test
	void aoiRowsArePlacedAtTheAoiFor1To4BytesAPixel() throws Exception {
		// Runs once with Mono 8, once with Mono 16, and once with RGB 8 on the second camera.
		aoiCopy("gain"+MONO8);
		aoiCopy("gain mono=[Mono 16 bits]");
		launch(null);
		answer(gd -> ((Choice) gd.getChoices().get(0)).select(1), true);
		answer(gd -> ((Choice) gd.getChoices().get(0)).select("RGB 8 bits"), true);
		aoiCopy(null);
	}

	/** Paused, the camera memory keeps a full frame; an AOI set then shows its first rows at the AOI. */
	void aoiCopy(String options) throws Exception {
		if(options!=null) launch(options);
		IJ_IDS_Cam cam= live();
		// P pauses, so the camera memory keeps the full frame that the 300 ms wait lets reach the
		// image.
		key(cam, KeyEvent.VK_P);
		Thread.sleep(300);
		ImagePlus full= cam.imp.duplicate();
		EventQueue.invokeAndWait(() -> {
			cam.sl_AOIX.setValue(10);
			cam.sl_AOIY.setValue(20);
			cam.sl_AOICX.setValue(20);
			cam.sl_AOICY.setValue(50);
		});
		// The AOI slider values 10, 20, 20 and 50 are not pixels: the AOI becomes x 40 and 160
		// wide.
		assertEquals(40, cam.AOI_rect.x);
		assertEquals(160, cam.AOI_rect.cx);
		Thread.sleep(2500);
		// Corners of the 160 by 100 block match the full frame's first rows, shifted to (40,40);
		// just left of and just below it the image is zero.
		for(int[] p : new int[][] {{0, 0}, {159, 0}, {7, 99}, {159, 99}})
			assertEquals(full.getProcessor().get(p[0], p[1]), cam.imp.getProcessor().get(40+p[0], 40+p[1]));
		assertEquals(0, cam.imp.getProcessor().get(39, 40));
		assertEquals(0, cam.imp.getProcessor().get(40, 140));
		stop(cam);
	}

	@Test
	void colourDialogSetsTheCameraGains() throws Exception {
		launch(null);
		answer(gd -> ((Choice) gd.getChoices().get(0)).select(1), true);
		answer(gd -> ((Choice) gd.getChoices().get(0)).select("RGB 8 bits"), true);
		IJ_IDS_Cam cam= live();
		assertEquals(24, cam.imp.getBitDepth());
		// C shows the colour dialog, whose red gain slider value then reads back from the camera
		// unchanged.
		key(cam, KeyEvent.VK_C);
		assertTrue(cam.colorDiag.isShowing());
		EventQueue.invokeAndWait(() -> cam.sl_Rgain.setValue(250));
		assertEquals(250, cam.ueye.is_SetHWGainFactor(cam.pHIDS.getValue(), 32769, 0));
	}

	@Test
	void keysPauseSnapZoomSetAoiAndAutoAreaAndPassOthers() throws Exception {
		launch("gain"+MONO8);
		IJ_IDS_Cam cam= live();
		double magnification= cam.canvas.getMagnification();
		key(cam, '=');
		// Zooming may take effect later, so the magnification is polled for up to 2 s.
		for(int i=0; i<100 && cam.canvas.getMagnification()==magnification; i++) Thread.sleep(20);
		assertTrue(cam.canvas.getMagnification()>magnification);

		// A shortcut with modifiers that the plugin does not handle reaches ImageJ once.
		int[] duplicates= {0};
		// Returning null cancels the command, so each time Ctrl+Shift+D reaches ImageJ is counted
		// without a duplicate being made.
		CommandListener count= command -> {
			if(!command.equals("Duplicate...")) return command;
			duplicates[0]++;
			return null;
		};
		Executer.addCommandListener(count);
		EventQueue.invokeAndWait(() -> {
			for(KeyListener l : cam.canvas.getKeyListeners())
				l.keyPressed(new KeyEvent(cam.canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_MASK|KeyEvent.SHIFT_MASK, KeyEvent.VK_D, (char) 4));
		});
		Thread.sleep(500);
		Executer.removeCommandListener(count);
		assertEquals(1, duplicates[0]);

		key(cam, KeyEvent.VK_P);
		// The first P pauses and the frame stays the same over 300 ms; the second P resumes and
		// the frame changes.
		assertEquals("Paused", cam.sb_left.getText());
		Thread.sleep(300);
		byte[] paused= (byte[]) cam.imp.getProcessor().getPixelsCopy();
		Thread.sleep(300);
		assertArrayEquals(paused, (byte[]) cam.imp.getProcessor().getPixels());
		key(cam, KeyEvent.VK_P);
		Thread.sleep(300);
		assertFalse(Arrays.equals(paused, (byte[]) cam.imp.getProcessor().getPixels()));

		cam.imp.setRoi(new Roi(601, 500, 100, 50));
		key(cam, KeyEvent.VK_A);
		// The ROI at 601 with width 100 gives an AOI at 600 with width 96, while y 500 and height
		// 50 stay as they are.
		assertArrayEquals(new int[] {600, 500, 96, 50}, new int[] {cam.AOI_rect.x, cam.AOI_rect.y, cam.AOI_rect.cx, cam.AOI_rect.cy});
		key(cam, KeyEvent.VK_E);
		key(cam, KeyEvent.VK_Z);
		// Z centres the view on the AOI: 600+96/2 = 648 and 500+50/2 = 525.
		assertEquals(648, cam.canvas.getSrcRect().getCenterX(), 2);
		assertEquals(525, cam.canvas.getSrcRect().getCenterY(), 2);

		key(cam, KeyEvent.VK_S);
		// S makes a copy of the AOI, which is 96 wide.
		ImagePlus dup= image("IDS_dup");
		assertEquals(96, dup.getWidth());
		assertFalse(IJ.getLog().contains("ERROR"), IJ.getLog());
	}

	/** Presses R, sets the image count in the recording dialog and presses one of its buttons. */
	static void record(IJ_IDS_Cam cam, int images, String button) throws Exception {
		// invokeLater, because R opens the Recording dialog and waiting for it would block on the
		// modal dialog.
		EventQueue.invokeLater(() -> press(cam, KeyEvent.VK_R));
		JDialog d= (JDialog) window(JDialog.class, "Recording");
		EventQueue.invokeAndWait(() -> {
			cam.sl_image.setValue(images);
			JButton ok= d.getRootPane().getDefaultButton();
			((JButton) (button.equals("Do it")? ok : ok.getParent().getComponent(1))).doClick();
		});
	}

	@Test
	void recordingStopsAtItsCountWithTimeStampsAndFrameInterval() throws Exception {
		Prefs.set("IDScam.cbi_rts", 3);
		launch("gain expected=25"+MONO8);
		IJ_IDS_Cam cam= live();
		record(cam, 10, "Cancel");
		Thread.sleep(500);
		assertFalse(cam.bsav);
		assertNull(WindowManager.getImage("video0"));

		record(cam, 10, "Do it");
		ImagePlus video= image("video0");
		Thread.sleep(200);
		assertEquals(10, video.getStackSize());
		long previous= -1;
		for(int i=1; i<=10; i++) {
			long stamp= Long.parseLong(video.getStack().getSliceLabel(i));
			assertTrue(stamp>previous);
			previous= stamp;
		}
		assertEquals("msec", video.getCalibration().getTimeUnit());
		// At 25 fps one frame takes 1000/25 = 40 ms, allowed to be 6 ms off.
		assertEquals(40, video.getCalibration().frameInterval, 6);

		// The first V starts a recording without a count and the second stops it; 400 ms at 25 fps
		// gives about 10 frames, so more than 5 are required.
		key(cam, KeyEvent.VK_V);
		assertTrue(cam.bsav);
		Thread.sleep(400);
		key(cam, KeyEvent.VK_V);
		assertTrue(image("video1").getStackSize()>5);
	}

	static Path lines= new File("lines").getAbsoluteFile().toPath();

	static void lines(String text) throws Exception {
		Path next= new File("lines.new").getAbsoluteFile().toPath();
		Files.write(next, text.getBytes());
		// The text is written to a side file and moved over lines atomically, so any reader sees
		// either the old or the new text, never half a write.
		Files.move(next, lines, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static void pulse(String line) throws Exception {
		// The line name stays in the file for 100 ms, and after it is cleared 200 ms pass before
		// the next step.
		lines(line);
		Thread.sleep(100);
		lines("");
		Thread.sleep(200);
	}

	static void syncOptions(IJ_IDS_Cam cam, String options) throws Exception {
		// Clicks the sync button on a thread whose sync dialog takes its answers from options.
		answered(options, () -> cam.actionPerformed(new ActionEvent(cam.bt_right, ActionEvent.ACTION_PERFORMED, "")));
	}

	@Test
	void comPulsesTagFramesDriveVideoAndLinesAndSpaceRunsDtr() throws Exception {
		lines("");
		// socat makes a pseudo-terminal linked as COM1 in the working directory, and the plugin
		// opens that link as COM port 1; its output is discarded.
		Process socat= new ProcessBuilder("socat", "-u", "PTY,link=COM1,raw,echo=0", "STDOUT").redirectOutput(new File("/dev/null")).start();
		try {
			while(!new File("COM1").exists()) Thread.sleep(20);
			launch("calibration=0.3 gain expected=25 activate com=1"+MONO8);
			IJ_IDS_Cam cam= live();
			assertEquals("Set Sync Options", cam.bt_right.getText());
			// Turns on the video, DTR and RTS-switching options; the RTS choice is stored as index
			// 2.
			syncOptions(cam, "add add_0 start/stop rts=[switch at  each new sync on DSR] when with=0");
			assertTrue(cam.cb_vidAcq && cam.cb_dtr);
			assertEquals(2, cam.cbi_rts);

			assertTrue(cam.sync.com.getRTS());
			// A CTS pulse starts a recording, a DSR pulse flips RTS low, and a second CTS pulse
			// ends video0, whose slices are labelled top and sync.
			pulse("CTS");
			assertTrue(cam.bsav);
			pulse("DSR");
			assertFalse(cam.sync.com.getRTS());
			pulse("CTS");
			ImagePlus video= image("video0");
			assertTrue(video.getStack().getSliceLabel(1).startsWith("top "));
			assertEquals(40, video.getCalibration().frameInterval, 10);
			boolean sync= false;
			for(int i=1; i<=video.getStackSize(); i++)
				sync|= video.getStack().getSliceLabel(i).startsWith("sync ");
			assertTrue(sync);

			key(cam, KeyEvent.VK_SPACE);
			boolean raised= false;
			// Polls about 300 ms for the short DTR pulse that space sends; DTR must then be low
			// again.
			for(int i=0; i<300; i++, Thread.sleep(1))
				raised|= cam.sync.com.getDTR();
			assertTrue(raised);
			assertFalse(cam.sync.com.getDTR());

			// With this option, space holds DTR high while a Multi-snap image is taken, then
			// lowers it.
			syncOptions(cam, "active with_0=2");
			key(cam, KeyEvent.VK_SPACE);
			Thread.sleep(200);
			assertTrue(cam.sync.com.getDTR());
			assertNotNull(image("Multi-snap"));
			Thread.sleep(100);
			assertFalse(cam.sync.com.getDTR());
			stop(cam);
			run.join(5000);
			assertNull(WindowManager.getWindow("Exception"));
		} finally {
			socat.destroy();
		}
	}

	@Test
	void comPortThatCannotOpenWarnsAndLiveGoesOn() throws Exception {
		// No COM7 exists here, so opening fails; the warning is dismissed and live acquisition
		// goes on with sync off.
		launch("gain activate com=7"+MONO8);
		Window warning= window(Dialog.class, "Warning");
		EventQueue.invokeAndWait(warning::dispose);
		IJ_IDS_Cam cam= live();
		assertLog("Warning : Cannot initialize COM port");
		assertFalse(cam.syncSupp);
	}

	@Test
	void closeFreesTheCameraAndSavesSettingsForTheNextStart() throws Exception {
		launch("calibration=0.25 unit=mm gain expected=20"+MONO8);
		stop(live());
		assertLog("SUCCES - Free Image Memory");
		assertLog("SUCCES - Closing IDS Cam");
		// Only gain and mode are given, so 20 fps and the 0.25 mm calibration must come from the
		// settings saved on close.
		launch("gain"+MONO8);
		IJ_IDS_Cam cam= live();
		assertEquals(20, cam.expFPS);
		assertEquals(0.25, cam.imp.getCalibration().pixelWidth);
		assertEquals("mm", cam.imp.getCalibration().getUnit());
	}
}
