/*
 * Brightens or darkens a band of an image by applying value times alpha plus beta to each of the
 * three interleaved channels in rows startY up to endY. Several tasks can split one buffer into
 * row bands; each lowers dispatchesInProgress when it finishes.
 */
package minovia.com.happyatomsane;

import org.opencv.core.Mat;

//Task to adjust brightness
class HAImageDetectionAdjustTask implements Runnable {
    final double[] buffer;
    final HAImageDetection detection;
    final Mat mat;
    final int startY;
    final int endY;
    final float alpha;
    final float beta;
    
    HAImageDetectionAdjustTask(HAImageDetection detection, int startY, int endY, Mat mat, double[] buffer, float alpha, float beta)
    {
        this.detection = detection;
        this.startY = startY;
        this.endY = endY;
        this.mat = mat;
        this.buffer = buffer;
        this.alpha = alpha;
        this.beta = beta;
    }
    
    public void run()
    {
        HAImageDetection.Print(String.format("Thread testing %d %d", startY, endY));
        for( int x = 0; x < mat.cols(); x++ )
        {
            for( int y = startY; y < endY; y++ )
            {
                for( int c = 0; c < 3; c++ )
                {
                    // The buffer is row-major with three values per pixel. With 640 columns, x 5,
                    // y 2 and c 1, the index is (640*2+5)*3+1 = 3856.
                    int index = ((mat.cols() *y)*3)+3*x+c;
                    buffer[index] = alpha * buffer[index] + beta;
                }
            }
        }
        
        detection.dispatchesInProgress--;
    }
}
