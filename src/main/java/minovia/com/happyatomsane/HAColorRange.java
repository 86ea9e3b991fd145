package minovia.com.happyatomsane;

import java.util.ArrayList;

import org.opencv.core.Scalar;

public class HAColorRange {
    public ArrayList<Scalar> minmax; //minmax[0] is min scalar, minmax[1] is max scalar.
    
    /**
     * The list starts empty. Callers add the min and then the max before reading indexes 0 and 1.
     */
    public HAColorRange()
    {
        minmax = new ArrayList<Scalar>();
    }
}
