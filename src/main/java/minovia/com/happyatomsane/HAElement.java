/*
 * Pairs an element type with how many of it a molecule holds; the one-argument constructor sets
 * that count to 1.
 */
package minovia.com.happyatomsane;

public class HAElement {
    public HAAtom.HAElementType elementType;
    public int elementCount; //Count in a molecule
    
    public HAElement(HAAtom.HAElementType elementType)
    {
        this(elementType, 1);
    }
    
    public HAElement(HAAtom.HAElementType elementType, int elementCount)
    {
        this.elementType = elementType;
        this.elementCount = elementCount;
    }
}
