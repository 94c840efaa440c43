/*
 * Declares an empty class with no state and no behaviour.
 */
package com.lanteza.wms.amf;

public class AMFObj
{
}
