package com.solnofen.facion.algo;

/**
* Defines a slope to be returned as a line trend. This trend will tell
* that the current function has a positive slope (ascent), negative slope (descent)
* or constant slope (stationary).
*
*/
enum Slope
{
	// Positive slope.
	
	ASCENT,
	
	// Negative slope.
	
	DESCENT,
	
	// Constant slope.
	
	STATIONARY,
	
	// No trend estimated yet.
	
	NULL
}
