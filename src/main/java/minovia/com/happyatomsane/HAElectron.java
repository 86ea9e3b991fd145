package minovia.com.happyatomsane;

/**
 * x and y are offsets from the nucleus. All fields start at 0.
 */
public class HAElectron {
    public float x; //X relative to nucleus.
    public float y; //Y relative to nucleus.
    public float radius;
    
    public HAElectron()
    {
    }
}
