/*
 * Declares a final class whose body is empty, so it holds nothing.
 */
package com.solnofen.facion.gui;

public final class ViewConstants
{
}
