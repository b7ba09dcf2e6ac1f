package com.solnofen.facion.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collection-based helper functions.
 * 
 */
public class ListUtil
{
	/**
	 * @param n Lower bound.
	 * @return Returns the least power of 2 that is not less than <code>n</code>.
	 */
	public static int nextPowerOfTwo(int n)
	{
		int nPow2 = 1;
		
		// n <= 1 gives 1 and 5 gives 8. For n above 2^30 the shift overflows and the loop never
		// ends.
		while (nPow2 < n) {
			nPow2 <<= 1;
		}
		
		return nPow2;
	}

	/**
	 * Leaves in each list, sorted, the values that the other list does not match.
	 */
	public static void symmetricDifference(List X, List Y)
	{
		// Copies of the inputs.
		
		List U, V;
		
		// The copies are taken first because both lists are cleared and refilled; elements must be
		// Long.
		U = new ArrayList(X);
		V = new ArrayList(Y);
		
		// Clear XY.
		
		X.clear();
		Y.clear();

		// Temporary values.
		
		long u, v;
		
		// Indices.
		
		int i = 0, j = 0;
		int m = U.size(), n = V.size();
		
		// Sort the copies and merge them to find matching samples.
		
		Collections.sort(U);
		Collections.sort(V);
		
		// Merge.
		
		while (i < m && j < n) {
			
			// Obtain values from both arrays.
			
			u = (Long) U.get(i);
			v = (Long) V.get(j);
			
			// Advance indices based on the value read from the array.
			
			if (u == v) {
				// Each match removes one occurrence per side: X [1, 1] against Y [1] leaves X [1].
				i++;
				j++;
			}
			else if (u < v) {
				X.add(u);
				i++;
			}
			else if (u > v) {
				Y.add(v);
				j++;
			}
		}
		
		// Continue adding samples to the diff array.
		
		while (i < m) {
			X.add(U.get(i++));
		}
		
		while (j < n) {
			Y.add(V.get(j++));
		}
	}
}
