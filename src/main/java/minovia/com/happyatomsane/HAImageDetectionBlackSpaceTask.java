/*
 * Runs detection.FindBlackSpace on the HSV image with the flag true, stores the result in slot 1
 * of the shared bwspaces array, and then lowers dispatchesInProgress.
 */
package minovia.com.happyatomsane;

import org.opencv.core.Mat;

//Task to find the black space in the HSV image
class HAImageDetectionBlackSpaceTask implements Runnable {
    final Mat[] bwspaces;
    final Mat hsv;
    final HAImageDetection detection;
    
    HAImageDetectionBlackSpaceTask(HAImageDetection detection, Mat[] bwspaces, Mat hsv)
    {
        this.detection = detection;
        this.bwspaces = bwspaces;
        this.hsv = hsv;
    }
    
    public void run()
    {
        bwspaces[1] = detection.FindBlackSpace(hsv, true);
        detection.dispatchesInProgress--;
    }
}
