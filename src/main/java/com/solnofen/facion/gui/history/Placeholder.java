/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.solnofen.facion.gui.history;

class Placeholder {

}
