/*
 * Holds a list of atoms and a separate count for each element, indexed by atomic number. The two
 * are not linked: adding or removing atoms leaves the counts unchanged, and only ResetMolecule
 * clears both.
 */
package minovia.com.happyatomsane;

import java.util.ArrayList;

public class HAMolecule {

    public ArrayList<HAAtom> atoms;
    private int[] _elementsCount; //Indexed by atomic number minus 1.
    /**
     * Covers atomic numbers 1 to 20, the same range as HAAtom.HAElementType.
     */
    private final static int ELEMENTS_COUNT_SIZE = 20;

    public HAMolecule()
    {
        atoms = new ArrayList<HAAtom>();
        _elementsCount = new int[ELEMENTS_COUNT_SIZE];
        ResetElementsCount();
    }
    
    public void ResetMolecule()
    {
        ClearAtoms();
        ResetElementsCount();
    }
    
    public void AddAtom(HAAtom atom)
    {
        atoms.add(atom);
    }

    public void RemoveAtom(HAAtom atom)
    {
        // HAAtom does not override equals, so this removes the same object if present and
        // otherwise leaves the list unchanged.
        atoms.remove(atom);
    }
    
    public void ClearAtoms()
    {
        atoms.clear();
    }

    public HAAtom GetAtomAt(int i)
    {
        return atoms.get(i);
    }
    
    public int AtomsCount()
    {
        return atoms.size();
    }
    
    public int[] ElementsCount()
    {
        // Returns the backing array itself, so a caller's writes change the molecule's counts.
        return _elementsCount;
    }
    
    public int IncrementElementCount(int atomicNumber)
    {
        // IncrementElementCount(6) raises slot 5 and returns the new count. Numbers outside 1 to
        // 20 throw ArrayIndexOutOfBoundsException.
        return (++_elementsCount[atomicNumber - 1]);
    }
    
    public int AddElementCount(int atomicNumber, int count)
    {
        return (_elementsCount[atomicNumber - 1] += count);
    }

    public void SetElementCount(int atomicNumber, int count)
    {
        _elementsCount[atomicNumber - 1] = count;
    }
    
    public int GetElementCount(int atomicNumber)
    {
        return _elementsCount[atomicNumber - 1];
    }
    
    public void ResetElementsCount()
    {
        for(int i = 0; i < ELEMENTS_COUNT_SIZE; i++)
            _elementsCount[i] = 0;
    }
}
