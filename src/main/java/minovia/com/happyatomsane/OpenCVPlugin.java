/*
 * Exposes the image detector through simple calls: it lazily creates one HAImageDetection,
 * forwards settings to it, and returns default values from queries while none exists. Frames are
 * collected with CaptureImage, then ProcessImages runs detection on all of them on a worker thread
 * from a three-thread pool. ProcessAtoms does the same for a single buffer. Callers then poll the
 * Finished flags and read results through the getters, and ClearImages drops the collected frames.
 * Camera permission checks use the activity given to SetCurrentActivity.
 */
package minovia.com.happyatomsane;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.opencv.android.OpenCVLoader;

public class OpenCVPlugin
{
	private static final String TAG = "OpenCVPlugin";

	public ArrayList<byte[]> bufferArray;
	public ArrayList<Future> cameraThread;
	public ExecutorService executorService;

	/**
	 * Runs once when the class loads, to load OpenCV's native code; a failure is only logged, not
	 * thrown.
	 */
	static
	{
		if (!OpenCVLoader.initDebug())
			Log.d(TAG, "OpenCV not loaded yet...");
		else
			Log.d(TAG, "OpenCV loaded now!");
	}

	/**
	 * Creates the detector if needed, so the activity can be stored before any other call.
	 */
	public void SetCurrentActivity(Activity t_currentActivity)
	{
		// Create a new one if necessary
		if (imageDetection == null)
			imageDetection = new HAImageDetection();

		imageDetection.currentActivity = t_currentActivity;
	}

	public void LogD(String str)
	{
		Log.d(TAG, str);
	}

	public void SetJSONColorRanges(int[] elemColors, int numElems)
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();
		Log.d(TAG, "SetJSONColorRanges");
		imageDetection.SetJSONColorRanges( elemColors, numElems );
	}

	public void ToggleDebugDraw( boolean shouldDraw )
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		imageDetection.ToggleDrawDebug( shouldDraw );
	}

	public void ToggleMoleculeDetection( int value )
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		imageDetection.ToggleMoleculeDetection(value);
	}

	public void UpdateBrightnessAdjustment( int t_brightAdjustment )
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		imageDetection.UpdateBrightnessAdjustment( t_brightAdjustment );
	}

	public void UpdateContrastAdjustment( int t_contrastAdjustment )
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		imageDetection.UpdateContrastAdjustment( t_contrastAdjustment );
	}

	public void BiasForNobles(boolean bias)
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		imageDetection.biasNobles = bias;
	}

	public void SendTexture()
	{

	}

	/**
	 * Without a detector, these queries report no atoms: a count of 0, the name "None", and zero
	 * positions and radii.
	 */
	public int GetAtomsFound(String t_elemFilter )
	{
		if (imageDetection == null)
			return 0;
		return imageDetection.GetAtomsFound(t_elemFilter);
	}

	public String GetAtomElementName( int t_atomIndex )
	{
		if (imageDetection == null)
			return "None";
		return imageDetection.GetAtomElementName( t_atomIndex );
	}

	public int GetAtomPositionX( int t_atomIndex )
	{
		if (imageDetection == null)
			return 0;
		return imageDetection.GetAtomPositionX( t_atomIndex );
	}

	public int GetAtomPositionY( int t_atomIndex )
	{
		if (imageDetection == null)
			return 0;
		return imageDetection.GetAtomPositionY( t_atomIndex );
	}

	/**
	 * Reads the detector's GetAtomRadius under a different name.
	 */
	public float GetAtomInitialRadius( int t_atomIndex )
	{
		if (imageDetection == null)
			return 0;

		return imageDetection.GetAtomRadius( t_atomIndex );
	}

	public float GetAverageAtomRadius()
	{
		if (imageDetection == null)
			return 0;

		return imageDetection.averageAtomRadius;
	}

	/**
	 * Unlike the setters above, this does nothing when no detector exists yet.
	 */
	public void SetAverageAtomRadius(float t_averageRadius)
	{
		if (imageDetection == null)
			return;

		imageDetection.averageAtomRadius = t_averageRadius;
	}

	public float GetAtomYellowPercentage( int t_atomIndex )
	{
		if (imageDetection == null)
			return 0;

		return imageDetection.GetAtomYellowPercentage( t_atomIndex );
	}

	public float GetAtomGreenPercentage( int t_atomIndex )
	{
		if (imageDetection == null)
			return 0;

		return imageDetection.GetAtomGreenPercentage( t_atomIndex );
	}

	/**
	 * Reports true when there is no detector, as IsLargeMolecule and FinishedAtomProcessing also
	 * do, so a caller polling for results stops waiting.
	 */
	public boolean FinishedImageProcessing()
	{
		if (imageDetection == null)
			return true;

		return imageDetection.finishedProcessing;
	}

	public boolean IsLargeMolecule()
	{
		if (imageDetection == null)
			return true;

		return imageDetection.isLargeMolecule;
	}

	public boolean FinishedAtomProcessing()
	{
		if (imageDetection == null)
			return true;

		return imageDetection.finishedAtomProcessing;
	}

	public void SetForcedPrecisionScan( boolean t_forcedPrecisionMode )
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		imageDetection.forcedPrecisionMode = t_forcedPrecisionMode;
	}

	/**
	 * Returns false until SetCurrentActivity has supplied an activity.
	 */
	public boolean HasAccessToCamera()
	{
		if (imageDetection == null) return false;
		if (imageDetection.currentActivity == null) return false;

		return (ContextCompat.checkSelfPermission(imageDetection.currentActivity, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Needs SetCurrentActivity first, since the stored activity is dereferenced without a null
	 * check. Before API level 23 the permission is granted at install, so nothing is asked;
	 * request code 1 identifies the result in the activity's permission callback.
	 */
	public void AskForAccessToCamera()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(imageDetection.currentActivity,
					android.Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(imageDetection.currentActivity,
						new String[] { android.Manifest.permission.CAMERA }, 1
				);
			}
		}
	}

	public boolean HasGrantedCameraAccess()
	{
		return HasAccessToCamera();
	}

	/**
	 * Returns an empty string until an activity is set.
	 */
	public String GetBundleIdentifier()
	{
		if (imageDetection == null || imageDetection.currentActivity == null)
			return "";

		return imageDetection.currentActivity.getPackageName();
	}

	/**
	 * Shared by every method here; setters and processing calls create it, while most queries only
	 * read it.
	 */
	public HAImageDetection imageDetection;

	public void CaptureImage(byte[] imageBuffer, final int t_bufferWidth, final int t_bufferHeight)
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();
		Log.d(TAG, String.format( "Capturing image image here %d %d", t_bufferWidth, t_bufferHeight ));

		// Each call appends a reference to the caller's array, not a copy of its bytes.
		if ( bufferArray == null )
			bufferArray = new ArrayList<byte[]>();

		bufferArray.add( imageBuffer );
	}

	public String CaptureDebugImage()
	{
		return "";
	}

	public void ProcessImages(final int t_bufferWidth, final int t_bufferHeight, int t_processType)
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		// The pool is built once and reused by ProcessImages and ProcessAtoms.
		if ( executorService == null ) executorService = Executors.newFixedThreadPool( 3 );
		if ( cameraThread == null ) cameraThread = new ArrayList<Future>();

		// Clearing only forgets earlier Futures; it does not cancel tasks that are still running.
		cameraThread.clear();

		// bufferArray must be non-null here, so at least one CaptureImage is needed since the last
		// ClearImages.
		Log.d(TAG, String.format( "Processing multiple images here %d", bufferArray.size() ));

		try
		{
			// Process the captured images on a worker thread
			cameraThread.add( executorService.submit(new Runnable() {
				@Override
				public void run()
				{
					// The field is read when the task runs, not when it is submitted, so
					// ClearImages should not run while this task is pending or working.
					imageDetection.ProcessMultipleImage( bufferArray, t_bufferWidth, t_bufferHeight );
				}
			} ));
		}
		catch (Exception melError )
		{
			Log.d(TAG, "Error caught with image processing!");
			melError.printStackTrace();
		}
	}

	/**
	 * Returns the detector's savedBytes array itself, or null when there is no detector.
	 */
	public byte[] GetDebugImage()
	{
		if (imageDetection == null) return null;

		return imageDetection.savedBytes;
	}

	public void ClearAtomPositions()
	{
		if (imageDetection == null) return;

		imageDetection.ClearAtomPositions();
	}

	/**
	 * Ignored when no detector exists.
	 */
	public void AddAtomPosition( float t_xPos, float t_yPos )
	{
		if (imageDetection == null) return;

		imageDetection.AddAtomPositionAt( t_xPos, t_yPos );
	}

	public void ProcessAtoms(final byte[] t_imageBuffer, final int t_bufferWidth, final int t_bufferHeight)
	{
		if (imageDetection == null) imageDetection = new HAImageDetection();

		if ( executorService == null ) executorService = Executors.newFixedThreadPool( 3 );
		if ( cameraThread == null ) cameraThread = new ArrayList<Future>();

		cameraThread.clear();

		try
		{
			// Process the atoms on a worker thread
			cameraThread.add( executorService.submit(new Runnable() {
				@Override
				public void run()
				{
					// Only this buffer is processed; bufferArray is not touched.
					imageDetection.ProcessAtoms( t_imageBuffer, t_bufferWidth, t_bufferHeight, true );
				}
			} ));
		}
		catch (Exception melError )
		{
			Log.d(TAG, "Error caught with atom processing!");
			melError.printStackTrace();
		}
	}

	public void SaveImages()
	{
	}

	public void ClearImages()
	{
		if ( bufferArray != null )
		{
			bufferArray.clear();
			// Setting the field to null makes the next CaptureImage start a new list.
			bufferArray = null;
		}
	}

	public String ProcessImageArea( int t_minX, int t_minY, int t_maxX, int t_maxY )
	{
		return "";
	}
}
