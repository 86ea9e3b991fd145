package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * Replacement for the OpenCV Android SDK's loader, whose Android-only libraries do not run here:
 * it loads the natives of the same OpenCV Java bindings from the bytedeco package.
 */
public class OpenCVLoader
{
	public static boolean initDebug()
	{
		try
		{
			Loader.load(opencv_java.class);
			return true;
		}
		catch (Throwable error)
		{
			return false;
		}
	}
}
