/*
 * Checks the plugin against synthetic frames of filled discs on a grey ground, drawn with OpenCV.
 * Robolectric supplies the activity, and the permission state for the camera test. setUp loads the
 * six colour ranges. Scan then captures frames, runs ProcessImages, waits on every future, checks
 * the finished flag and clears the images, so each test can scan repeatedly. Results are read back
 * by symbol through GetAtomsFound, or by index through the per-atom getters.
 */
package minovia.com.happyatomsane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCVPluginTest
{
	// Atomic number, SearchColor, low H S V, high H S V: white H, black C, red O, blue N, green Cl, yellow S
	static final int[] RANGES = {
			1, 2, 0, 0, 200, 179, 40, 255,
			6, 1, 0, 0, 0, 179, 255, 60,
			8, 3, 0, 150, 100, 10, 255, 255,
			7, 4, 110, 150, 100, 130, 255, 255,
			17, 5, 50, 150, 100, 70, 255, 255,
			16, 6, 20, 150, 100, 35, 255, 255 };
	/**
	 * Colours are in RGB order, because Frame draws into an RGB Mat and converts with RGB2RGBA.
	 * The ground is grey 128. DARK_GREY's 170 is below the white range's value floor of 200.
	 */
	static final Scalar WHITE = new Scalar(255, 255, 255), BLACK = new Scalar(0, 0, 0), RED = new Scalar(255, 0, 0),
			GREEN = new Scalar(0, 255, 0), YELLOW = new Scalar(255, 255, 0), DARK_GREY = new Scalar(170, 170, 170);
	/**
	 * Bytes always allocates WIDTH * HEIGHT * 4 = 307,200 bytes, so any Mat it is given must be
	 * 320x240.
	 */
	static final int WIDTH = 320, HEIGHT = 240;

	OpenCVPlugin plugin = new OpenCVPlugin();

	@Before
	public void setUp()
	{
		plugin.SetJSONColorRanges(RANGES, 6);
	}

	// An RGBA frame of discs on a grey ground: x, y, radius of each disc, with its colour
	static byte[] Frame(Object... t_discs)
	{
		Mat rgb = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(128, 128, 128));
		// Arguments alternate between a Disc array and a Scalar colour. An odd count fails with
		// ArrayIndexOutOfBoundsException, and a swapped pair fails with ClassCastException. A
		// thickness of -1 fills each circle.
		for (int i = 0; i < t_discs.length; i += 2)
		{
			int[] disc = (int[]) t_discs[i];
			Imgproc.circle(rgb, new Point(disc[0], disc[1]), disc[2], (Scalar) t_discs[i + 1], -1);
		}
		return Bytes(rgb);
	}

	// The RGBA bytes of an RGB frame
	static byte[] Bytes(Mat t_rgb)
	{
		Mat rgba = new Mat();
		// RGB2RGBA keeps the channel order and adds an alpha of 255.
		Imgproc.cvtColor(t_rgb, rgba, Imgproc.COLOR_RGB2RGBA);
		byte[] bytes = new byte[WIDTH * HEIGHT * 4];
		rgba.get(0, 0, bytes);
		return bytes;
	}

	static int[] Disc(int t_x, int t_y, int t_radius)
	{
		return new int[] { t_x, t_y, t_radius };
	}

	void Scan(byte[]... t_frames) throws Exception
	{
		for (byte[] frame : t_frames)
			plugin.CaptureImage(frame, WIDTH, HEIGHT);
		plugin.ProcessImages(WIDTH, HEIGHT, 0);
		for (Future task : plugin.cameraThread)
			task.get();
		assertTrue(plugin.FinishedImageProcessing());
		// The same plugin scans several times in one test, so the captured frames are cleared
		// after each scan.
		plugin.ClearImages();
	}

	@Test
	public void cameraPermissionIsAskedAndGranted()
	{
		// No activity is set yet. Access appears only after a grant made through Robolectric's
		// application shadow.
		assertFalse(plugin.HasAccessToCamera());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin.SetCurrentActivity(activity);
		assertFalse(plugin.HasGrantedCameraAccess());
		plugin.AskForAccessToCamera();
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(plugin.HasAccessToCamera());
	}

	@Test
	public void colorRangesAreReplacedByTheNextCall() throws Exception
	{
		byte[] frame = Frame(Disc(80, 80, 20), WHITE, Disc(200, 80, 20), RED);
		// The second argument counts rows of eight ints. RANGES holds 6 rows, or 48 ints; this
		// array holds one row, white only, so the red disc is ignored.
		plugin.SetJSONColorRanges(new int[] { 1, 2, 0, 0, 200, 179, 40, 255 }, 1);
		Scan(frame);
		assertEquals(1, plugin.GetAtomsFound(""));
		assertEquals("Hydrogen", plugin.GetAtomElementName(0));
		// Atomic number 9 now sits on the red range. The red disc at x = 200 becomes the only atom
		// and is named Fluorine, so the name follows the atomic number, not the colour.
		plugin.SetJSONColorRanges(new int[] { 9, 3, 0, 150, 100, 10, 255, 255 }, 1);
		Scan(frame);
		assertEquals("Fluorine", plugin.GetAtomElementName(0));
		assertEquals(200, plugin.GetAtomPositionX(0));
	}

	@Test
	public void scanFindsEachAtomWithItsPlaceAndSize() throws Exception
	{
		// Radii are 20, 20, 20, 30 and 10, so the expected average radius is 100 / 5 = 20.
		byte[] frame = Frame(Disc(60, 60, 20), WHITE, Disc(160, 60, 20), BLACK, Disc(260, 60, 20), RED, Disc(60, 180, 30), GREEN, Disc(160, 180, 10), YELLOW);
		Scan(frame, frame);
		assertEquals(5, plugin.GetAtomsFound(""));
		assertEquals(1, plugin.GetAtomsFound("Cl"));
		assertEquals(0, plugin.GetAtomsFound("N"));
		assertFalse(plugin.IsLargeMolecule());
		for (int i = 0; i < 5; i++)
		{
			// The order of indices is not asserted, so the loop finds Chlorine by its name.
			if (!plugin.GetAtomElementName(i).equals("Chlorine"))
				continue;
			assertEquals(60, plugin.GetAtomPositionX(i), 1);
			assertEquals(180, plugin.GetAtomPositionY(i), 1);
			assertEquals(30, plugin.GetAtomInitialRadius(i), 1);
			assertEquals(1, plugin.GetAtomGreenPercentage(i), 0.05);
			assertEquals(0, plugin.GetAtomYellowPercentage(i), 0);
		}
		assertEquals(20, plugin.GetAverageAtomRadius(), 1);
		// With an empty frame, the count and the average radius both drop to 0.
		Scan(Frame());
		assertEquals(0, plugin.GetAtomsFound(""));
		assertEquals(0, plugin.GetAverageAtomRadius(), 0);
	}

	@Test
	public void brightnessAndContrastAdjustTheFrame() throws Exception
	{
		// Grey 170 has saturation 0, inside white's range of 0 to 40, but its value of 170 falls
		// short of the floor of 200. So it is hydrogen only once brightness or contrast lifts it.
		byte[] frame = Frame(Disc(100, 100, 20), DARK_GREY);
		Scan(frame);
		assertEquals(0, plugin.GetAtomsFound("H"));
		plugin.UpdateBrightnessAdjustment(40);
		Scan(frame);
		assertEquals(1, plugin.GetAtomsFound("H"));
		// Brightness goes back to 0, so the third scan tests contrast alone.
		plugin.UpdateBrightnessAdjustment(0);
		plugin.UpdateContrastAdjustment(25);
		Scan(frame);
		assertEquals(1, plugin.GetAtomsFound("H"));
	}

	@Test
	public void debugImageIsThePngOfTheLastScan() throws Exception
	{
		plugin.ToggleDebugDraw(true);
		Scan(Frame(Disc(100, 100, 20), RED));
		Mat image = Imgcodecs.imdecode(new MatOfByte(plugin.GetDebugImage()), Imgcodecs.IMREAD_COLOR);
		assertEquals(WIDTH, image.cols());
		assertEquals(HEIGHT, image.rows());
		plugin.ToggleDebugDraw(false);
		// No new scan runs in between: turning debug draw off is enough to make the image null.
		assertNull(plugin.GetDebugImage());
	}

	@Test
	public void moleculeDetectionKeepsBondedAtomsAndBiasedNobles() throws Exception
	{
		// The white and black edges are 105 - 60 - 40 = 5 px apart. The red disc's edge is 250 -
		// 20 - 125 = 105 px from black's, and with molecule detection it is dropped.
		byte[] frame = Frame(Disc(60, 100, 20), WHITE, Disc(105, 100, 20), BLACK, Disc(250, 100, 20), RED);
		plugin.ToggleMoleculeDetection(1);
		Scan(frame);
		assertEquals(2, plugin.GetAtomsFound(""));
		assertEquals(0, plugin.GetAtomsFound("O"));
		// Helium on the red range: the lone red disc becomes helium only once BiasForNobles is
		// set.
		plugin.SetJSONColorRanges(new int[] { 2, 3, 0, 150, 100, 10, 255, 255 }, 1);
		Scan(frame);
		assertEquals(0, plugin.GetAtomsFound("He"));
		plugin.BiasForNobles(true);
		Scan(frame);
		assertEquals(1, plugin.GetAtomsFound("He"));
		plugin.ToggleMoleculeDetection(0);
	}

	@Test
	public void atomsSeenInMostFramesStayUnlessPrecisionAsksForAll() throws Exception
	{
		byte[] both = Frame(Disc(80, 80, 20), WHITE, Disc(200, 80, 20), RED), white = Frame(Disc(82, 80, 20), WHITE);
		// Red appears in 1 of 3 frames and is dropped. In the next scan it appears in 2 of 3 and
		// is kept. White moves by 2 px between frames and still counts as one atom.
		Scan(both, white, white);
		assertEquals(1, plugin.GetAtomsFound(""));
		Scan(both, both, white);
		assertEquals(2, plugin.GetAtomsFound(""));
		plugin.SetForcedPrecisionScan(true);
		// With precision forced, being present in 2 of 3 frames no longer keeps red. White,
		// present in all 3, stays.
		Scan(both, both, white);
		assertEquals(1, plugin.GetAtomsFound("H"));
		assertEquals(0, plugin.GetAtomsFound("O"));
	}

	@Test
	public void blackSpaceDropsThinDarkEdges() throws Exception
	{
		Mat rgb = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(128, 128, 128));
		Imgproc.circle(rgb, new Point(100, 100), 20, BLACK, -1);
		// The line is 2 px thick and crosses almost the whole frame, yet only the disc counts as
		// carbon, at index 0.
		Imgproc.line(rgb, new Point(10, 200), new Point(310, 200), BLACK, 2);
		Scan(Bytes(rgb));
		assertEquals(1, plugin.GetAtomsFound("C"));
		assertEquals(100, plugin.GetAtomPositionY(0), 1);
	}

	@Test
	public void atomsAtGivenPlacesTakeTheColorCoveringTheirCircle() throws Exception
	{
		// A null activity does not stop atom processing.
		plugin.SetCurrentActivity(null);
		plugin.ClearAtomPositions();
		plugin.AddAtomPosition(60, 60);
		plugin.AddAtomPosition(160, 60);
		plugin.AddAtomPosition(260, 60);
		// Each given position is measured over a circle of radius 20, whatever the size of the
		// disc there.
		plugin.SetAverageAtomRadius(20);
		plugin.ProcessAtoms(Frame(Disc(60, 60, 20), YELLOW, Disc(160, 60, 10), GREEN, Disc(260, 60, 8), RED), WIDTH, HEIGHT);
		plugin.cameraThread.get(0).get();
		assertTrue(plugin.FinishedAtomProcessing());
		assertEquals(3, plugin.GetAtomsFound(""));
		assertEquals("Sulfur", plugin.GetAtomElementName(0));
		assertEquals(1, plugin.GetAtomYellowPercentage(0), 0.05);
		// A quarter of the circle is enough, less is no element
		assertEquals("Chlorine", plugin.GetAtomElementName(1));
		// The green disc covers 10² / 20² = 0.25 of the circle. The red disc covers 8² / 20² =
		// 0.16, below a quarter, so it gets N/A.
		assertEquals(0.25, plugin.GetAtomGreenPercentage(1), 0.03);
		assertEquals("N/A", plugin.GetAtomElementName(2));
		// An atom with no element keeps its given position.
		assertEquals(260, plugin.GetAtomPositionX(2));
	}

	@Test
	public void bundleIdentifierIsTheAppsPackage()
	{
		// LogD and GetBundleIdentifier work with no activity set; the identifier is then empty.
		plugin.LogD("bundle");
		assertEquals("", plugin.GetBundleIdentifier());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin.SetCurrentActivity(activity);
		assertEquals(activity.getPackageName(), plugin.GetBundleIdentifier());
	}
}
