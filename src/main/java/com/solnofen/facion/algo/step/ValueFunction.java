/*
 * Maps an arbitrary object to a Double value through evaluate.
 */
package com.solnofen.facion.algo.step;

public interface ValueFunction    
{
    public abstract Double evaluate(Object r);
}
