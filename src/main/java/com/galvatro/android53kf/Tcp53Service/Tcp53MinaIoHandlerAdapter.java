/*
 * Declares an empty class with no fields or methods.
 */
package com.galvatro.android53kf.Tcp53Service;

public class Tcp53MinaIoHandlerAdapter {
}
