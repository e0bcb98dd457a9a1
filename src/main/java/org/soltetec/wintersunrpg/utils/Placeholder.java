/*
 * Declares an empty public class with no fields, methods or declared constructor.
 */
package org.soltetec.wintersunrpg.utils;

public class Placeholder {

}
