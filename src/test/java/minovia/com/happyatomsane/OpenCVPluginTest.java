package minovia.com.happyatomsane;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCVPluginTest
{
	@Test
	public void scanFindsAtoms() throws Exception
	{
		OpenCVPlugin plugin = new OpenCVPlugin();
		plugin.SetJSONColorRanges(new int[] { 1, 2, 0, 0, 200, 179, 40, 255, 8, 3, 0, 150, 100, 10, 255, 255 }, 2);
		Mat rgb = new Mat(240, 320, CvType.CV_8UC3, new Scalar(128, 128, 128));
		Imgproc.circle(rgb, new Point(100, 100), 30, new Scalar(255, 255, 255), -1);
		Imgproc.circle(rgb, new Point(200, 100), 30, new Scalar(255, 0, 0), -1);
		Mat rgba = new Mat();
		Imgproc.cvtColor(rgb, rgba, Imgproc.COLOR_RGB2RGBA);
		byte[] bytes = new byte[320 * 240 * 4];
		rgba.get(0, 0, bytes);
		plugin.CaptureImage(bytes, 320, 240);
		plugin.ProcessImages(320, 240, 0);
		for (Future f : plugin.cameraThread) f.get();
		assertEquals(2, plugin.GetAtomsFound(""));
		System.out.println(plugin.GetAtomElementName(0) + " " + plugin.GetAtomPositionX(0) + " " + plugin.GetAtomInitialRadius(0));
	}
}
