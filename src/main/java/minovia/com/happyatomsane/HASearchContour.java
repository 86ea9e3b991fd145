/*
 * Wraps one contour with the color it was found for, computing its enclosed area and upright
 * bounding rectangle once at construction; usedInDetection starts false.
 */
package minovia.com.happyatomsane;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class HASearchContour
{
	public MatOfPoint					contourPoints;
	public float						contourArea;
	public Rect							contourRect;
	public HAImageDetection.SearchColor	searchColor;

	public boolean						usedInDetection;

	public HASearchContour(MatOfPoint t_contourPoints, HAImageDetection.SearchColor t_searchColor)
	{
		searchColor     = t_searchColor;

		contourPoints   = t_contourPoints;
		contourArea     = (float)Imgproc.contourArea(t_contourPoints);
		contourRect     = Imgproc.boundingRect(t_contourPoints);
		usedInDetection = false;
	}
}
