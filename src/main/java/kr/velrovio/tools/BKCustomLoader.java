/*
 * Empty ClassLoader subclass that adds nothing to its base class.
 */
package kr.velrovio.tools;

public class BKCustomLoader extends ClassLoader{
}
