/*
 * Holds one detected atom and provides static lookups between element types, names, symbols and
 * atomic numbers. HAElementType lists kNone followed by hydrogen through calcium in atomic-number
 * order. Three switch lookups map a type to its name, symbol or number, each with its own fallback
 * for kNone. GetElementBySymbol maps the other way and ignores case. Instances carry position,
 * size, colour and bookkeeping fields that other code sets, and copy duplicates them all into a
 * new atom.
 */
package minovia.com.happyatomsane;

import java.util.ArrayList;

public class HAAtom {
    /**
     * Because kNone comes first, each element's ordinal equals its atomic number: kH has ordinal 1
     * and kCa has ordinal 20.
     */
    public enum HAElementType {
        kNone,
        kH,
        kHe,
        kLi,
        kBe,
        kB,
        kC,
        kN,
        kO,
        kF,
        kNe,
        kNa,
        kMg,
        kAl,
        kSi,
        kP,
        kS,
        kCl,
        kAr,
        kK,
        kCa,
    };
    
    public String moleculeName;
    /**
     * Starts equal to element. copy carries this value over even if element has since been
     * changed.
     */
    public HAElementType originalElement;
    public float x;
    public float y;
    public float screenX;
    public float screenY;
    public float radius;
    public float yellowCirclePercent;
    public float greenCirclePercent;
    public float contourFit;
    public float addContoursUsed;
    public ArrayList<HASearchContour> contours;
    public HAElementType element;
    public HAImageDetection.SearchColor color;
    public HAImageDetection.SearchColor secondaryColor;
    public boolean forceRemove;
    public boolean ignoreRemove;
    public boolean fromSplit; //True if Atom is has already been on the screen in the past and it splitting off
    public int overlapCount;
    public boolean checkForSplit;
    public float closest;
    public HAAtom removedAtom;
    public int votes;
    
    /**
     * Returns the English name of element; for example, kNa gives Sodium. A null element throws
     * NullPointerException at the switch.
     */
    public static String GetElementName(HAElementType element)
    {
        String elementName = "N/A";
        switch (element)
        {
            case kH:
            {
                elementName = "Hydrogen";
                break;
            } //H = 1,
            case kHe:
            {
                elementName = "Helium";
                break;
            } // He = 2,
            case kLi:
            {
                elementName = "Lithium";
                break;
            } //Li = 3,
            case kBe:
            {
                elementName = "Beryllium";
                break;
            } //Be = 4,
            case kB:
            {
                elementName = "Boron";
                break;
            } //B = 5,
            case kC:
            {
                elementName = "Carbon";
                break;
            } //C = 6,
            case kN:
            {
                elementName = "Nitrogen";
                break;
            } // N = 7,
            case kO:
            {
                elementName = "Oxygen";
                break;
            } // O = 8,
            case kF:
            {
                elementName = "Fluorine";
                break;
            } // F = 9
            case kNe:
            {
                elementName = "Neon";
                break;
            } // Ne = 10
            case kNa:
            {
                elementName = "Sodium";
                break;
            } // Na = 11
            case kMg:
            {
                elementName = "Magnesium";
                break;
            } // Mg = 12
            case kAl:
            {
                elementName = "Aluminium";
                break;
            } // Al = 13
            case kSi:
            {
                elementName = "Silicon";
                break;
            } // Si = 14
            case kP:
            {
                elementName = "Phosphorus";
                break;
            } // P = 15
            case kS:
            {
                elementName = "Sulfur";
                break;
            } // S = 16
            case kCl:
            {
                elementName = "Chlorine";
                break;
            } // Cl = 17
            case kAr:
            {
                elementName = "Argon";
                break;
            } // Ar = 18
            case kK:
            {
                elementName = "Potassium";
                break;
            } // K = 19
            case kCa:
            {
                elementName = "Calcium";
                break;
            } // Ca = 20
            // Reached for kNone, which leaves the name as N/A.
            default:
            {
                break;
            }
        }
    
        return elementName;
    }
    
    /**
     * Returns the chemical symbol; for example, kCl gives Cl. Feeding the result to
     * GetElementBySymbol gives back the same type for each of the twenty elements.
     */
    public static String GetSymbol(HAElementType element)
    {
        String symbol = "";
        switch (element)
        {
            case kH:
            {
                symbol = "H";
                break;
            } //H = 1,
            case kHe:
            {
                symbol = "He";
                break;
            } // He = 2,
            case kLi:
            {
                symbol = "Li";
                break;
            } //Li = 3,
            case kBe:
            {
                symbol = "Be";
                break;
            } //Be = 4,
            case kB:
            {
                symbol = "B";
                break;
            } //B = 5,
            case kC:
            {
                symbol = "C";
                break;
            } //C = 6,
            case kN:
            {
                symbol = "N";
                break;
            } // N = 7,
            case kO:
            {
                symbol = "O";
                break;
            } // O = 8,
            case kF:
            {
                symbol = "F";
                break;
            } // F = 9
            case kNe:
            {
                symbol = "Ne";
                break;
            } // Ne = 10
            case kNa:
            {
                symbol = "Na";
                break;
            } // Na = 11
            case kMg:
            {
                symbol = "Mg";
                break;
            } // Mg = 12
            case kAl:
            {
                symbol = "Al";
                break;
            } // Al = 13
            case kSi:
            {
                symbol = "Si";
                break;
            } // Si = 14
            case kP:
            {
                symbol = "P";
                break;
            } // P = 15
            case kS:
            {
                symbol = "S";
                break;
            } // S = 16
            case kCl:
            {
                symbol = "Cl";
                break;
            } // Cl = 17
            case kAr:
            {
                symbol = "Ar";
                break;
            } // Ar = 18
            case kK:
            {
                symbol = "K";
                break;
            } // K = 19
            case kCa:
            {
                symbol = "Ca";
                break;
            } // Ca = 20
            // Reached for kNone, which returns the empty string; GetElementBySymbol maps that
            // string back to kNone.
            default:
            {
                break;
            }
        }
    
        return symbol;
    }
    
    /**
     * Returns the atomic number; for example, kO gives 8. For every element this equals the type's
     * ordinal.
     */
    public static int GetAtomicNumber(HAElementType element)
    {
        int atomicNumber = -1;
        switch (element)
        {
            case kH:
            {
                atomicNumber = 1;
                break;
            } //H = 1,
            case kHe:
            {
                atomicNumber = 2;
                break;
            } // He = 2,
            case kLi:
            {
                atomicNumber = 3;
                break;
            } //Li = 3,
            case kBe:
            {
                atomicNumber = 4;
                break;
            } //Be = 4,
            case kB:
            {
                atomicNumber = 5;
                break;
            } //B = 5,
            case kC:
            {
                atomicNumber = 6;
                break;
            } //C = 6,
            case kN:
            {
                atomicNumber = 7;
                break;
            } // N = 7,
            case kO:
            {
                atomicNumber = 8;
                break;
            } // O = 8,
            case kF:
            {
                atomicNumber = 9;
                break;
            } // F = 9
            case kNe:
            {
                atomicNumber = 10;
                break;
            } // Ne = 10
            case kNa:
            {
                atomicNumber = 11;
                break;
            } // Na = 11
            case kMg:
            {
                atomicNumber = 12;
                break;
            } // Mg = 12
            case kAl:
            {
                atomicNumber = 13;
                break;
            } // Al = 13
            case kSi:
            {
                atomicNumber = 14;
                break;
            } // Si = 14
            case kP:
            {
                atomicNumber = 15;
                break;
            } // P = 15
            case kS:
            {
                atomicNumber = 16;
                break;
            } // S = 16
            case kCl:
            {
                atomicNumber = 17;
                break;
            } // Cl = 17
            case kAr:
            {
                atomicNumber = 18;
                break;
            } // Ar = 18
            case kK:
            {
                atomicNumber = 19;
                break;
            } // K = 19
            case kCa:
            {
                atomicNumber = 20;
                break;
            } // Ca = 20
            // Reached for kNone, which gives -1 rather than its ordinal 0. A -1 is outside the
            // range HAMolecule's element counts accept.
            default:
            {
                break;
            }
        }
    
        return atomicNumber;
    }
    
    /**
     * Maps a symbol to its element without regard to case, so "CL", "Cl" and "cl" all give kCl. A
     * null symbol throws NullPointerException at the lowercasing step.
     */
    public static HAElementType GetElementBySymbol(String symbol)
    {
        HAElementType elementType = HAElementType.kNone;
        symbol = symbol.toLowerCase();
        if (symbol.equals("h"))
        {
            elementType = HAElementType.kH;
        }
        else if (symbol.equals("he"))
        {
            elementType = HAElementType.kHe;
        }
        else if (symbol.equals("li"))
        {
            elementType = HAElementType.kLi;
        }
        else if (symbol.equals("be"))
        {
            elementType = HAElementType.kBe;
        }
        else if (symbol.equals("b"))
        {
            elementType = HAElementType.kB;
        }
        else if (symbol.equals("c"))
        {
            elementType = HAElementType.kC;
        }
        else if (symbol.equals("n"))
        {
            elementType = HAElementType.kN;
        }
        else if (symbol.equals("o"))
        {
            elementType = HAElementType.kO;
        }
        else if (symbol.equals("f"))
        {
            elementType = HAElementType.kF;
        }
        else if (symbol.equals("ne"))
        {
            elementType = HAElementType.kNe;
        }
        else if (symbol.equals("na"))
        {
            elementType = HAElementType.kNa;
        }
        else if (symbol.equals("mg"))
        {
            elementType = HAElementType.kMg;
        }
        else if (symbol.equals("al"))
        {
            elementType = HAElementType.kAl;
        }
        else if (symbol.equals("si"))
        {
            elementType = HAElementType.kSi;
        }
        else if (symbol.equals("p"))
        {
            elementType = HAElementType.kP;
        }
        else if (symbol.equals("s"))
        {
            elementType = HAElementType.kS;
        }
        else if (symbol.equals("cl"))
        {
            elementType = HAElementType.kCl;
        }
        else if (symbol.equals("ar"))
        {
            elementType = HAElementType.kAr;
        }
        else if (symbol.equals("k"))
        {
            elementType = HAElementType.kK;
        }
        else if (symbol.equals("ca"))
        {
            elementType = HAElementType.kCa;
        }
        
        // kNone is returned when no branch matched, for example for "Fe" or the empty string.
        return elementType;
    }
    
    /**
     * Sets element and originalElement to the same type and starts votes at 1. Fields not set here
     * keep Java defaults: positions and sizes are 0, and moleculeName, color, secondaryColor and
     * removedAtom are null.
     */
    public HAAtom(HAElementType elementType)
    {
        originalElement = elementType;
        this.element = elementType;
        yellowCirclePercent = 0;
        greenCirclePercent = 0;
        contours = new ArrayList<HASearchContour>();
        ignoreRemove = false;
        forceRemove = false;
        fromSplit = false;
        overlapCount = 0;
        checkForSplit = false;
        votes = 1;
    }
    
    //Copy everything datawise; the contours list is shared by reference.
    public HAAtom copy()
    {
        // The constructor is given element, but originalElement is overwritten on the next lines,
        // so the copy keeps both values. The empty list the constructor creates is replaced by the
        // source's.
        HAAtom atom = new HAAtom(this.element);
        
        atom.moleculeName = moleculeName;
        atom.originalElement = originalElement;
        atom.x = x;
        atom.y = y;
        atom.screenX = screenX;
        atom.screenY = screenY;
        atom.radius = radius;
        atom.color = color;
        atom.secondaryColor = secondaryColor;
        atom.yellowCirclePercent = yellowCirclePercent;
        atom.greenCirclePercent = greenCirclePercent;
        atom.contourFit = contourFit;
        atom.addContoursUsed = addContoursUsed;
        atom.contours = contours;
        atom.forceRemove = forceRemove;
        atom.ignoreRemove = ignoreRemove;
        atom.fromSplit = fromSplit;
        atom.overlapCount = overlapCount;
        atom.checkForSplit = checkForSplit;
        atom.closest = closest;
        // removedAtom points to the same atom as the source's, not a copy of it.
        atom.removedAtom = removedAtom;
        atom.votes = votes;
        
        return atom;
    }
}
