/*
 * Declares a public class with no fields or methods.
 */
package minovia.com.happyatomsane;

public class HAImageDetectionManager {
}
