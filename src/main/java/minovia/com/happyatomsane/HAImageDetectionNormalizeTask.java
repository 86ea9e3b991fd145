/*
 * Min-max normalizes the Mat at one index of a shared histogram list in place, so its values span
 * 0 to 255. It then lowers the detection's dispatchesInProgress count.
 */
package minovia.com.happyatomsane;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

//Task to normalize one histogram in place
class HAImageDetectionNormalizeTask implements Runnable {
    final List hists;
    final HAImageDetection detection;
    final int index;
    
    HAImageDetectionNormalizeTask(HAImageDetection detection, List hists, int index)
    {
        this.detection = detection;
        this.hists = hists;
        this.index = index;
    }
    
    public void run()
    {
        Core.normalize((Mat) hists.get(index), (Mat) hists.get(index), 0, 255., Core.NORM_MINMAX);
        detection.dispatchesInProgress--;
    }
}
