/*
 * Detects molecule-kit atoms in RGBA frames by HSV colour ranges and publishes each result as a
 * new HAMolecule, which the getter methods read. SetJSONColorRanges swaps in a whole list of
 * ranges. The three Process methods each take that list once, convert the frame through ToRGB
 * (which splits brightness and contrast work across a four-thread pool) and build one mask per
 * range. ProcessImage then finds contours, ProcessMultipleImage votes across frames, and
 * ProcessAtoms measures circles at positions added with AddAtomPositionAt. SetResult ends each
 * successful scan by replacing molecule, averageAtomRadius, isLargeMolecule and, with debug
 * drawing on, savedBytes; an exception before that point is logged and leaves the previous result
 * readable.
 */
package minovia.com.happyatomsane;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the atoms of a molecule kit in RGBA camera frames by the colour ranges of their elements.
 * The last finished result stays readable while the next scan runs.
 */
public class HAImageDetection
{
	private static final String TAG = "HAImageDetection";
	/**
	 * Sets both the pool size and the number of row bands ToRGB splits a frame into.
	 */
	private static final int THREADS = 4;

	/**
	 * SetJSONColorRanges indexes these by ordinal, so their order must match the ordinals in the
	 * incoming records.
	 */
	public enum SearchColor
	{
		kNoColor,
		kBlack,
		kWhite,
		kRed,
		kBlue,
		kGreen,
		kYellow,
	};

	// One colour range of SetJSONColorRanges: the element it finds and its colour
	private static class HAElementColorRange
	{
		HAAtom.HAElementType element;
		SearchColor color;
		/**
		 * minmax holds the low HSV bound and then the high one, read as get(0) and get(1) by
		 * inRange.
		 */
		HAColorRange range = new HAColorRange();
	}

	public Activity currentActivity;
	/**
	 * When molecule detection is on, this keeps He, Ne and Ar atoms even if they touch no other
	 * atom.
	 */
	public boolean biasNobles;
	/**
	 * Makes ProcessMultipleImage keep only the atoms seen in every frame.
	 */
	public boolean forcedPrecisionMode;
	/**
	 * Lowered for the length of ProcessMultipleImage and ProcessAtoms respectively, so other
	 * threads can poll for completion; ProcessImage changes neither flag.
	 */
	public volatile boolean finishedProcessing = true;
	public volatile boolean finishedAtomProcessing = true;
	public boolean isLargeMolecule;
	/**
	 * The mean radius of the last result, or zero when it had no atoms; ProcessAtoms uses it as
	 * the radius of every measured circle.
	 */
	public float averageAtomRadius;
	/**
	 * PNG bytes of the last result drawn over its frame, filled only while debug drawing is on.
	 */
	public byte[] savedBytes;
	/**
	 * Set to the number of tasks about to be submitted to dispatchPool, before each batch.
	 */
	public volatile int dispatchesInProgress;

	/**
	 * The list is replaced as a whole and never edited, so a scan that has read it keeps a
	 * consistent set of ranges.
	 */
	private volatile ArrayList<HAElementColorRange> colorRanges = new ArrayList<HAElementColorRange>();
	private volatile HAMolecule molecule = new HAMolecule();
	/**
	 * Guarded by its own monitor, because positions may be added while ProcessAtoms is running.
	 */
	private final ArrayList<Point> atomPositions = new ArrayList<Point>();
	private boolean drawDebug;
	private boolean moleculeDetection;
	private int brightAdjustment;
	private int contrastAdjustment;
	/**
	 * The threads are daemons, so idle workers do not keep the process alive.
	 */
	private final ExecutorService dispatchPool = Executors.newFixedThreadPool(THREADS, t_task -> {
		Thread thread = new Thread(t_task, TAG);
		thread.setDaemon(true);
		return thread;
	});

	public static void Print(String t_message)
	{
		Log.d(TAG, t_message);
	}

	/**
	 * Records of 8 ints: atomic number, SearchColor ordinal, low H, S, V, high H, S, V.
	 */
	public void SetJSONColorRanges(int[] t_elemColors, int t_numElems)
	{
		ArrayList<HAElementColorRange> ranges = new ArrayList<HAElementColorRange>();
		for (int i = 0; i < t_numElems; i++)
		{
			// Records sit back to back: with two elements the array holds 16 ints and the second
			// record starts at index 8. A colour value outside the SearchColor ordinals throws
			// ArrayIndexOutOfBoundsException.
			int at = i * 8;
			HAElementColorRange record = new HAElementColorRange();
			record.element = HAAtom.HAElementType.values()[t_elemColors[at]];
			record.color = SearchColor.values()[t_elemColors[at + 1]];
			record.range.minmax.add(new Scalar(t_elemColors[at + 2], t_elemColors[at + 3], t_elemColors[at + 4]));
			record.range.minmax.add(new Scalar(t_elemColors[at + 5], t_elemColors[at + 6], t_elemColors[at + 7]));
			ranges.add(record);
		}
		// The new list is published only once it is complete.
		colorRanges = ranges;
	}

	public void ToggleDrawDebug(boolean t_shouldDraw)
	{
		drawDebug = t_shouldDraw;
		// Turning debug drawing off also drops the last debug image.
		if (!drawDebug)
			savedBytes = null;
	}

	public void ToggleMoleculeDetection(int t_value)
	{
		moleculeDetection = t_value != 0;
	}

	public void UpdateBrightnessAdjustment(int t_brightAdjustment)
	{
		brightAdjustment = t_brightAdjustment;
	}

	public void UpdateContrastAdjustment(int t_contrastAdjustment)
	{
		contrastAdjustment = t_contrastAdjustment;
	}

	public void ProcessImage(byte[] t_rgba, int t_width, int t_height)
	{
		try
		{
			Mat rgb = ToRGB(t_rgba, t_width, t_height, true);
			// colorRanges is read once here, so the search and its masks use the same list even if
			// the ranges change during the scan.
			SetResult(FindAtoms(rgb, colorRanges), rgb);
		}
		catch (Exception error)
		{
			Print("Image processing failed: " + error);
		}
	}

	/**
	 * Keeps the atoms found in more than half of the frames, or in every frame in precision mode.
	 */
	public void ProcessMultipleImage(List<byte[]> t_frames, int t_width, int t_height)
	{
		finishedProcessing = false;
		try
		{
			ArrayList<HAElementColorRange> ranges = colorRanges;
			ArrayList<HAAtom> votedAtoms = new ArrayList<HAAtom>();
			Mat rgb = null;
			for (byte[] frame : t_frames)
			{
				// Each frame is converted in turn; rgb ends up holding the last frame, which
				// SetResult draws on.
				rgb = ToRGB(frame, t_width, t_height, true);
				for (HAAtom atom : FindAtoms(rgb, ranges))
				{
					HAAtom match = null;
					for (HAAtom kept : votedAtoms)
					{
						// A new sighting is matched against the first sighting's position and
						// radius, not against an average; the earliest kept atom in list order
						// wins.
						if (kept.element == atom.element && Distance(kept, atom) < kept.radius)
						{
							match = kept;
							break;
						}
					}
					if (match != null)
						match.votes++;
					else
						votedAtoms.add(atom);
				}
			}

			ArrayList<HAAtom> atoms = new ArrayList<HAAtom>();
			for (HAAtom atom : votedAtoms)
			{
				// With 5 frames, an atom needs 3 votes normally, because 3 * 2 > 5, and 5 votes in
				// precision mode.
				if (forcedPrecisionMode ? atom.votes >= t_frames.size() : atom.votes * 2 > t_frames.size())
					atoms.add(atom);
			}
			// With an empty frame list, rgb stays null and SetResult skips drawing.
			SetResult(atoms, rgb);
		}
		catch (Exception error)
		{
			Print("Image processing failed: " + error);
		}
		finally
		{
			finishedProcessing = true;
		}
	}

	public void ClearAtomPositions()
	{
		synchronized (atomPositions)
		{
			atomPositions.clear();
		}
	}

	public void AddAtomPositionAt(float t_x, float t_y)
	{
		synchronized (atomPositions)
		{
			atomPositions.add(new Point(t_x, t_y));
		}
	}

	/**
	 * Measures a circle of the average radius at each added position: the atom takes the element
	 * of the range that covers most of it, or none when no range covers a quarter.
	 */
	public void ProcessAtoms(byte[] t_rgba, int t_width, int t_height, boolean t_adjust)
	{
		finishedAtomProcessing = false;
		try
		{
			ArrayList<HAElementColorRange> ranges = colorRanges;
			Mat rgb = ToRGB(t_rgba, t_width, t_height, t_adjust);
			Mat hsv = new Mat();
			Imgproc.cvtColor(rgb, hsv, Imgproc.COLOR_RGB2HSV);
			// The black-space mask is left unopened here, unlike the opened version FindBlackSpace
			// can return.
			ArrayList<Mat> masks = ColorMasks(ranges, hsv, FindBlackSpace(hsv, false));

			ArrayList<HAAtom> atoms = new ArrayList<HAAtom>();
			ArrayList<Point> positions;
			synchronized (atomPositions)
			{
				// The positions are copied under the lock, so the measuring loop runs without
				// holding it.
				positions = new ArrayList<Point>(atomPositions);
			}
			for (Point position : positions)
			{
				// The radius comes from the previous SetResult, so positions measured before any
				// scan use a radius of zero.
				HASearchColorArea[] areas = MeasureCircle(position, averageAtomRadius, ranges, masks);
				int best = -1;
				for (int i = 0; i < areas.length; i++)
				{
					// The strict > means that when two ranges have equal shares, the earlier range
					// keeps the match.
					if (areas[i].percentArea >= 0.25f && (best < 0 || areas[i].percentArea > areas[best].percentArea))
						best = i;
				}
				HAAtom atom = new HAAtom(best < 0 ? HAAtom.HAElementType.kNone : ranges.get(best).element);
				atom.color = best < 0 ? SearchColor.kNoColor : ranges.get(best).color;
				atom.x = (float) position.x;
				atom.y = (float) position.y;
				atom.radius = averageAtomRadius;
				SetCirclePercents(atom, areas);
				atoms.add(atom);
			}
			SetResult(atoms, rgb);
		}
		catch (Exception error)
		{
			Print("Atom processing failed: " + error);
		}
		finally
		{
			finishedAtomProcessing = true;
		}
	}

	/**
	 * The mask of the black ranges; opening it drops thin dark edges and shadows between balls.
	 */
	public Mat FindBlackSpace(Mat t_hsv, boolean t_open)
	{
		Mat blackSpace = Mat.zeros(t_hsv.size(), CvType.CV_8UC1);
		Mat mask = new Mat();
		// Reads the colorRanges field at call time and ORs together the masks of every kBlack
		// range.
		for (HAElementColorRange record : colorRanges)
		{
			if (record.color != SearchColor.kBlack)
				continue;
			Core.inRange(t_hsv, record.range.minmax.get(0), record.range.minmax.get(1), mask);
			Core.bitwise_or(blackSpace, mask, blackSpace);
		}
		if (t_open)
		{
			// The kernel side is about a fortieth of the shorter image side, at least 3, and
			// forced odd by |1: 720 gives 18 then 19, 1080 gives 27, and 100 gives 3.
			int size = Math.max(3, Math.min(t_hsv.cols(), t_hsv.rows()) / 40) | 1;
			Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(size, size));
			// Eroding and then dilating is an opening: regions narrower than the kernel vanish,
			// and larger ones keep roughly their shape.
			Imgproc.erode(blackSpace, blackSpace, kernel);
			Imgproc.dilate(blackSpace, blackSpace, kernel);
		}
		return blackSpace;
	}

	public int GetAtomsFound(String t_elemFilter)
	{
		HAAtom.HAElementType element = HAAtom.GetElementBySymbol(t_elemFilter);
		// A filter that maps to kNone counts every atom instead of one element.
		if (element == HAAtom.HAElementType.kNone)
			return molecule.AtomsCount();
		return molecule.GetElementCount(HAAtom.GetAtomicNumber(element));
	}

	public String GetAtomElementName(int t_atomIndex)
	{
		// Each getter reads molecule afresh, so if a scan finishes between two calls, an index
		// taken from one result can land in the next.
		return HAAtom.GetElementName(molecule.GetAtomAt(t_atomIndex).element);
	}

	public int GetAtomPositionX(int t_atomIndex)
	{
		return (int) molecule.GetAtomAt(t_atomIndex).x;
	}

	public int GetAtomPositionY(int t_atomIndex)
	{
		return (int) molecule.GetAtomAt(t_atomIndex).y;
	}

	public float GetAtomRadius(int t_atomIndex)
	{
		return molecule.GetAtomAt(t_atomIndex).radius;
	}

	public float GetAtomYellowPercentage(int t_atomIndex)
	{
		return molecule.GetAtomAt(t_atomIndex).yellowCirclePercent;
	}

	public float GetAtomGreenPercentage(int t_atomIndex)
	{
		return molecule.GetAtomAt(t_atomIndex).greenCirclePercent;
	}

	// RGBA bytes to an RGB mat, with brightness and contrast applied when either is set
	private Mat ToRGB(byte[] t_rgba, int t_width, int t_height, boolean t_adjust) throws Exception
	{
		Mat rgba = new Mat(t_height, t_width, CvType.CV_8UC4);
		rgba.put(0, 0, t_rgba);
		Mat rgb = new Mat();
		Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
		// The floating-point pass is skipped when adjustment isn't asked for or both settings are
		// zero, and the plain conversion is returned.
		if (!t_adjust || (brightAdjustment == 0 && contrastAdjustment == 0))
			return rgb;

		Mat values = new Mat();
		// Converting to doubles lets adjusted values leave the 0–255 range until the final
		// convertTo saturates them back.
		rgb.convertTo(values, CvType.CV_64FC3);
		double[] buffer = new double[(int) values.total() * 3];
		values.get(0, 0, buffer);
		// Rows per band is rows divided by 4, rounded up: 1080 rows give 270 per band and 4 bands;
		// 10 rows give 3 per band, with bands starting at rows 0, 3, 6 and 9; 5 rows give 2 per
		// band and 3 bands.
		int rowsPerTask = (rgb.rows() + THREADS - 1) / THREADS;
		ArrayList<Future<?>> tasks = new ArrayList<Future<?>>();
		dispatchesInProgress = (rgb.rows() + rowsPerTask - 1) / rowsPerTask;
		for (int y = 0; y < rgb.rows(); y += rowsPerTask)
		{
			// Each task gets a disjoint row range of the shared buffer, from y up to but not
			// including the end row, plus the contrast factor 1 + contrast / 100 (50 gives 1.5)
			// and the brightness offset.
			tasks.add(dispatchPool.submit(new HAImageDetectionAdjustTask(this, y, Math.min(rgb.rows(), y + rowsPerTask), rgb,
					buffer, 1 + contrastAdjustment / 100f, brightAdjustment)));
		}
		for (Future<?> task : tasks)
			task.get();
		values.put(0, 0, buffer);
		values.convertTo(rgb, CvType.CV_8UC3);
		return rgb;
	}

	private ArrayList<Mat> ColorMasks(ArrayList<HAElementColorRange> t_ranges, Mat t_hsv, Mat t_blackSpace)
	{
		ArrayList<Mat> masks = new ArrayList<Mat>();
		for (HAElementColorRange record : t_ranges)
		{
			if (record.color == SearchColor.kBlack)
			{
				// Every black range shares the single black-space mask, so masks stays
				// index-aligned with the ranges.
				masks.add(t_blackSpace);
				continue;
			}
			Mat mask = new Mat();
			Core.inRange(t_hsv, record.range.minmax.get(0), record.range.minmax.get(1), mask);
			masks.add(mask);
		}
		return masks;
	}

	private ArrayList<HAAtom> FindAtoms(Mat t_rgb, ArrayList<HAElementColorRange> t_ranges) throws Exception
	{
		Mat hsv = new Mat();
		Imgproc.cvtColor(t_rgb, hsv, Imgproc.COLOR_RGB2HSV);
		Mat[] bwspaces = new Mat[2];
		dispatchesInProgress = 1;
		// The call blocks on the single task; slot 1 of the array it fills is used as the black
		// mask.
		dispatchPool.submit(new HAImageDetectionBlackSpaceTask(this, bwspaces, hsv)).get();
		ArrayList<Mat> masks = ColorMasks(t_ranges, hsv, bwspaces[1]);

		// A 1920 by 1080 frame has 2,073,600 pixels, which gives a minimum contour area of 1036.8.
		float minArea = (float) t_rgb.total() / 2000;
		ArrayList<HAAtom> atoms = new ArrayList<HAAtom>();
		for (int i = 0; i < t_ranges.size(); i++)
		{
			ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Imgproc.findContours(masks.get(i), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
			HASearchContainer container = new HASearchContainer(t_ranges.get(i).color);
			container.SetContours(contours);
			for (int c = 0; c < container.numContours; c++)
			{
				HASearchContour contour = container.GetSearchContour(c);
				// The loop stops at the first contour below minArea rather than skipping it, so
				// contours after it in the container's order are not considered.
				if (contour.contourArea < minArea)
					break;
				Point center = new Point();
				float[] radius = new float[1];
				Imgproc.minEnclosingCircle(new MatOfPoint2f(contour.contourPoints.toArray()), center, radius);
				HAAtom atom = new HAAtom(t_ranges.get(i).element);
				atom.x = (float) center.x;
				atom.y = (float) center.y;
				atom.radius = radius[0];
				atom.color = t_ranges.get(i).color;
				// Contour area divided by the enclosing circle's area: an area of 900 with radius
				// 20 gives 900 / 1256.6, about 0.72.
				atom.contourFit = contour.contourArea / (float) (Math.PI * radius[0] * radius[0]);
				atom.contours.add(contour);
				contour.usedInDetection = true;
				atoms.add(atom);
			}
		}

		if (moleculeDetection)
		{
			ArrayList<HAAtom> bonded = new ArrayList<HAAtom>();
			for (HAAtom atom : atoms)
			{
				boolean touching = false;
				for (HAAtom other : atoms)
					touching |= other != atom && Distance(atom, other) < 1.2f * (atom.radius + other.radius);
				boolean noble = atom.element == HAAtom.HAElementType.kHe || atom.element == HAAtom.HAElementType.kNe
						|| atom.element == HAAtom.HAElementType.kAr;
				if (touching || (biasNobles && noble))
					bonded.add(atom);
			}
			atoms = bonded;
		}

		for (HAAtom atom : atoms)
			SetCirclePercents(atom, MeasureCircle(new Point(atom.x, atom.y), atom.radius, t_ranges, masks));
		return atoms;
	}

	// The share of a circle that each range's mask covers
	private HASearchColorArea[] MeasureCircle(Point t_center, float t_radius, ArrayList<HAElementColorRange> t_ranges, ArrayList<Mat> t_masks)
	{
		HASearchColorArea[] areas = new HASearchColorArea[t_ranges.size()];
		if (areas.length == 0)
			return areas;
		Mat circle = Mat.zeros(t_masks.get(0).size(), CvType.CV_8UC1);
		Imgproc.circle(circle, t_center, Math.round(t_radius), new Scalar(255), -1);
		// Only pixels actually drawn are counted, so a circle clipped by the image edge is
		// measured against its visible part.
		float totalArea = Core.countNonZero(circle);
		Mat covered = new Mat();
		for (int i = 0; i < areas.length; i++)
		{
			Core.bitwise_and(t_masks.get(i), circle, covered);
			areas[i] = new HASearchColorArea(t_ranges.get(i).color, Core.countNonZero(covered), totalArea);
		}
		return areas;
	}

	private static void SetCirclePercents(HAAtom t_atom, HASearchColorArea[] t_areas)
	{
		for (HASearchColorArea area : t_areas)
		{
			// If several yellow or green ranges exist, the last one in the list sets the
			// percentage.
			if (area.searchColor == SearchColor.kYellow)
				t_atom.yellowCirclePercent = area.percentArea;
			else if (area.searchColor == SearchColor.kGreen)
				t_atom.greenCirclePercent = area.percentArea;
		}
	}

	private static float Distance(HAAtom t_first, HAAtom t_second)
	{
		return (float) Math.hypot(t_first.x - t_second.x, t_first.y - t_second.y);
	}

	// Makes the atoms the readable result, and draws them into the debug image when asked
	private void SetResult(ArrayList<HAAtom> t_atoms, Mat t_rgb)
	{
		HAMolecule result = new HAMolecule();
		float radiusSum = 0;
		for (HAAtom atom : t_atoms)
		{
			result.AddAtom(atom);
			if (atom.element != HAAtom.HAElementType.kNone)
				result.IncrementElementCount(HAAtom.GetAtomicNumber(atom.element));
			radiusSum += atom.radius;
		}
		averageAtomRadius = t_atoms.isEmpty() ? 0 : radiusSum / t_atoms.size();
		isLargeMolecule = t_atoms.size() > 10;
		// The molecule is published only after it is fully built, so readers never see one partly
		// filled.
		molecule = result;

		if (!drawDebug || t_rgb == null)
			return;
		Mat debug = new Mat();
		// imencode treats three-channel mats as BGR, so the RGB frame is swapped first.
		Imgproc.cvtColor(t_rgb, debug, Imgproc.COLOR_RGB2BGR);
		for (HAAtom atom : t_atoms)
		{
			Point center = new Point(atom.x, atom.y);
			Imgproc.circle(debug, center, Math.round(atom.radius), new Scalar(255, 0, 255), 2);
			Imgproc.putText(debug, HAAtom.GetSymbol(atom.element), center, Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(255, 0, 255), 2);
		}
		MatOfByte png = new MatOfByte();
		Imgcodecs.imencode(".png", debug, png);
		savedBytes = png.toArray();
	}
}
