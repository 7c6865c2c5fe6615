/*
 * Holds one static equality helper: areEqual(null, null) is true, areEqual(null, "x") is false and
 * areEqual("x", "x") is true.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

class ObjectUtils
{
    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean areEqual (Object a, Object b)
    {
        return a == null ? b == null : a.equals (b);
    }
}
