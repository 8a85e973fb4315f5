/*
 * Declares an empty public utility class with no fields or methods.
 */
package kr.velrovio.tools;

public class BKFileUtils {

}
