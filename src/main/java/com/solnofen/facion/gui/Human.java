/*
 * Age group of the measured person, each tied to the icon shown for it.
 */
package com.solnofen.facion.gui;

public enum Human
{
	Baby(R.drawable.ic_baby), Adult(R.drawable.ic_adult);

    private int iconRes;

    Human(int iconRes)
    {
        this.iconRes = iconRes;
    }

    public int getIconRes()
    {
        return iconRes;
    }
}
