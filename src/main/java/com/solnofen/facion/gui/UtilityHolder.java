/*
 * Empty package-private class with no fields or methods.
 */
package com.solnofen.facion.gui;

class UtilityHolder
{
}
