/*
 * Declares no fields or methods, so instances carry no data.
 */
package kr.velrovio.core;

public class S_BKCORE_CONFIGURE 
{
}
