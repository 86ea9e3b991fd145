/*
 * Runs the plugin end to end on image files named by system properties, without assertions, and
 * prints what it reports. Each image is decoded, converted to RGBA bytes and captured, then one
 * ProcessImages call runs and every future in cameraThread is awaited before any result is read. A
 * second pass feeds the found positions and the average radius back into the plugin and
 * reprocesses only the first frame. That pass needs its calls in this order: ClearAtomPositions,
 * AddAtomPosition for each atom, SetAverageAtomRadius, then ProcessAtoms.
 */
package minovia.com.happyatomsane;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the game's calls on pictures: -Dimages=a.png,b.png, and optionally -Ddebug=debug.png,
 * -Dbrightness=N, -Dcontrast=N, -Dmolecule=true, -Dnobles=true, -Dprecision=true.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenCVPluginExample
{
	@Test
	public void run() throws Exception
	{
		OpenCVPlugin plugin = new OpenCVPlugin();
		plugin.SetCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
		plugin.SetJSONColorRanges(OpenCVPluginTest.RANGES, 6);
		// Integer.getInteger gives 0 when the property is absent or not a number.
		// Boolean.getBoolean is true only for the text "true", in any case.
		plugin.UpdateBrightnessAdjustment(Integer.getInteger("brightness", 0));
		plugin.UpdateContrastAdjustment(Integer.getInteger("contrast", 0));
		plugin.ToggleMoleculeDetection(Boolean.getBoolean("molecule") ? 1 : 0);
		plugin.BiasForNobles(Boolean.getBoolean("nobles"));
		plugin.SetForcedPrecisionScan(Boolean.getBoolean("precision"));
		plugin.ToggleDebugDraw(true);

		int width = 0, height = 0;
		byte[] firstFrame = null;
		// There is no default for -Dimages: without it getProperty returns null and split throws a
		// NullPointerException.
		for (String image : System.getProperty("images").split(","))
		{
			Mat rgba = new Mat();
			// imread gives BGR, so the conversion both reorders channels and adds alpha. That
			// makes four bytes per pixel: a 640x480 image fills 1,228,800 bytes. An unreadable
			// file gives an empty Mat, which cvtColor rejects with an exception.
			Imgproc.cvtColor(Imgcodecs.imread(image), rgba, Imgproc.COLOR_BGR2RGBA);
			// Each loop overwrites these, so ProcessImages below receives the last image's width
			// and height.
			width = rgba.cols();
			height = rgba.rows();
			byte[] frame = new byte[width * height * 4];
			rgba.get(0, 0, frame);
			// Keeps the first image's bytes for the second pass, which measures again on that
			// frame alone.
			firstFrame = firstFrame == null ? frame : firstFrame;
			plugin.CaptureImage(frame, width, height);
		}
		plugin.ProcessImages(width, height, 0);
		// get blocks until each task ends and rethrows a task's failure wrapped in an
		// ExecutionException.
		for (Future task : plugin.cameraThread)
			task.get();
		System.out.println("FinishedImageProcessing: " + plugin.FinishedImageProcessing());
		// The tests use the empty symbol to count every atom found, whatever its element.
		int found = plugin.GetAtomsFound("");
		PrintAtoms(plugin, found);
		for (String symbol : new String[] { "H", "C", "O", "N", "Cl", "S" })
			System.out.println("GetAtomsFound(" + symbol + "): " + plugin.GetAtomsFound(symbol));
		System.out.println("GetAverageAtomRadius: " + plugin.GetAverageAtomRadius() + ", IsLargeMolecule: " + plugin.IsLargeMolecule());
		String debugImage = System.getProperty("debug", "debug.png");
		// Debug draw was turned on above; the tests show GetDebugImage returns null when it is
		// off.
		Files.write(Paths.get(debugImage), plugin.GetDebugImage());
		System.out.println("Debug image: " + debugImage);

		// Measure the found places again
		plugin.ClearAtomPositions();
		for (int i = 0; i < found; i++)
			plugin.AddAtomPosition(plugin.GetAtomPositionX(i), plugin.GetAtomPositionY(i));
		plugin.SetAverageAtomRadius(plugin.GetAverageAtomRadius());
		plugin.ProcessAtoms(firstFrame, width, height);
		// As in the tests, ProcessAtoms is awaited through the first future only.
		plugin.cameraThread.get(0).get();
		System.out.println("FinishedAtomProcessing: " + plugin.FinishedAtomProcessing());
		PrintAtoms(plugin, plugin.GetAtomsFound(""));
		plugin.ClearImages();
	}

	/**
	 * Indices run from 0 to t_count - 1, so t_count must be a count the plugin has just reported.
	 */
	static void PrintAtoms(OpenCVPlugin t_plugin, int t_count)
	{
		System.out.println("GetAtomsFound(\"\"): " + t_count);
		for (int i = 0; i < t_count; i++)
			System.out.println(String.format("  %s at (%d, %d), radius %.1f, yellow %.2f, green %.2f", t_plugin.GetAtomElementName(i),
					t_plugin.GetAtomPositionX(i), t_plugin.GetAtomPositionY(i), t_plugin.GetAtomInitialRadius(i),
					t_plugin.GetAtomYellowPercentage(i), t_plugin.GetAtomGreenPercentage(i)));
	}
}
