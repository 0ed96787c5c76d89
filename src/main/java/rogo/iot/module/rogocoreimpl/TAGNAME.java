/*
 * Defines a class with a single public instance method, Test, whose body is empty.
 */
package rogo.iot.module.rogocoreimpl;

public class TAGNAME {
    public void Test(){

    }
}
