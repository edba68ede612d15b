/*
 * Declares an empty class with no fields or methods.
 */
package weldator.com.advancesmsapp.others;

public class Doc {
}
