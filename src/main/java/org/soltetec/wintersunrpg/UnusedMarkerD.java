/*
 * Declares an empty final class with no members or behavior.
 */
package org.soltetec.wintersunrpg;

public final class UnusedMarkerD {


}
