package minovia.com.happyatomsane;

//HAAtomGuess is a hint for where in the image to "Guess" for an element of the molecule.
public class HAAtomGuess {
    public HAImageDetection.SearchColor searchColor; //If not kNoColor, then search will go with this hint.
    
    /**
     * searchColor starts as kNoColor, so no color hint applies until a caller sets one.
     */
    public HAAtomGuess(float x, float y)
    {
        searchColor = HAImageDetection.SearchColor.kNoColor;
    }
    
}
