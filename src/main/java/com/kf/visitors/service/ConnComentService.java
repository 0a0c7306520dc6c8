/*
 * Declares an empty class with no fields or methods.
 */
package com.kf.visitors.service;

public class ConnComentService {
}
