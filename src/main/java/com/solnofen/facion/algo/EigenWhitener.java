package com.solnofen.facion.algo;

/**
 * Treats each input row as one signal and each column as one sample. The constructor centers the
 * rows and whitens them with the covariance eigenvectors. It then rotates the result to jointly
 * diagonalize the fourth-order cumulant slices, and getWhitening returns the output in the input's
 * shape.
 */
public class EigenWhitener
{
	private double scratch[] = null;
	
	/**
	 * <p>The transformed data, one row per input row.
	 */
	private double whitening[][] = null;
	
	public EigenWhitener(double data[][])
	{
		int  rows = data.length;
		// Throws on an empty array; every row is assumed to be as long as the first.
		int  cols = data[0].length;
		
		int  j, k;
		int  index;
		
		// Create local vectors.
		
		double source[] = new double[rows * cols];
		double temp[] = new double[rows * rows];
		
		// Set precision for eigenvectors.
		
		double precision = 1e-10 / Math.sqrt(cols);
		
		double eigenVectors[] = new double[rows * rows];
		// Grows with the fourth power of the row count: 8 rows need 4096 doubles.
		double fourthMoment[] = new double[rows * rows * rows * rows];
		
		// Copy input data.
		
		index = 0;
		
		// Packs the data column-major, one sample per run of rows values: rows 2, cols 3 gives
		// d00, d10, d01, d11, d02, d12.
		for (k = 0; k < cols; k++) {
			for (j = 0; j < rows; j++) {
				source[index++] = data[j][k];
			}
		}
		
		// Set identity matrix.
		
		setIdentity(temp, rows);

		// Center columns.
		
		centerColumns(source, rows, cols);

		// Calculate whitening matrix.
		
		applyWhitening(eigenVectors, source, rows, cols);
		
		// Apply whitening transformation.
		
		multiplyInPlace(source, eigenVectors, rows, cols);
		
		// Apply transformation to temp matrix.
		
		multiplyInPlace(temp, eigenVectors, rows, rows);
		
		// Calculate fourth moment matrix.
		
		fourthMoment(fourthMoment, source, rows, cols);

		// Jointly diagonalize the fourth order cumulants.

		jacobiSweepAt(fourthMoment, eigenVectors, rows, rows * rows, precision);

		// Apply kurtosis transformation.
		
		multiplyInPlace(source, eigenVectors, rows, cols);
		
		// Apply transformation to temp matrix.
		
		multiplyInPlace(temp, eigenVectors, rows, rows);
		
		// Copy the transformed data back into a matrix.
		
		index = 0;
		
		this.whitening = new double[rows][cols];
		
		for (k = 0; k < cols; k++) {
			for (j = 0; j < rows; j++) {
				this.whitening[j][k] = source[index++];
			}
		}
	}
	
	/**
	 * <p>This method calculates the Jacobi rotation angle for the pair (p, q) of a square matrix.
	 */
	private double pairAngle(double data[], int rows, int p, int q)
	{
		double result;
		
		// Both branches give atan2 a non-negative second argument, so the angle always stays
		// within [-pi/4, pi/4].
		double app = data[p * rows + p];
		double aqq = data[q * rows + q];
		double apq = data[p * rows + q];
		double aqp = data[q * rows + p];
		
		if (app > aqq) {
			result = 0.5 * Math.atan2(-apq - aqp, app - aqq);
		}
		else {
			result = 0.5 * Math.atan2(apq + aqp, aqq - app);
		}
		
		return result;
	}
	
	/**
	 * <p>This method calculates the Jacobi rotation angle for the pair (p, q) jointly over multiple 
	 * square blocks of a data matrix.
	 */
	private double jacobiAngle(double data[], int rows, int blocks, int p, int q)
	{
		double result;
		
		// Sum of squared diagonal differences.
		
		double d = 0;
		double dapa;
		
		// Sum of squared off-diagonal sums.
		
		double a = 0;
		double apbq;
		
		// Sum of their products.
		
		double b = 0;
		
		// Offsets.
		
		int blockOffset = rows * rows;
		int apap = p + p * rows;
		int apaq = p + q * rows;
		int aqap = q + p * rows;
		int aqaq = q + q * rows;
		
		for (int block = 0; block < blocks; block++) {
			
			dapa = data[block * blockOffset + apap] - data[block * blockOffset + aqaq];
			apbq = data[block * blockOffset + apaq] + data[block * blockOffset + aqap];
			
			d += dapa * dapa;
			a += apbq * apbq;
			b += dapa * apbq;
		}
		
		d -= a;
		b *= 2.0;
		
		// d + sqrt(d*d + b*b) is never negative, so the result lies within [-pi/4, pi/4]; b = 0
		// with d <= 0 gives atan2(0, 0) = 0, no rotation.
		result = -0.5 * Math.atan2(b, d + Math.sqrt(d * d + b * b));
		
		return result;
	}

	/**
	 * <p>Jacobi sweep algorithm.
	 */
	private int jacobiSweep(double matrix[], double aux[], int rows, double precision)
	{
		int  result = 0;
		
		boolean modified = true;
		
		double slope, cs, sn;
			
		// Set identity matrix.
		
		setIdentity(aux, rows);
		
		// Jacobi sweep.
		
		while (modified) {
			
			modified = false;
			
			for (int j = 0; j < rows; j++) {
				for (int k = j + 1; k < rows; k++) {
					
					slope = pairAngle(matrix, rows, j, k);

					if (Math.abs(slope) > precision) {
						
						cs = Math.cos(slope);
						sn = Math.sin(slope);
						
						// Rotating both sides keeps matrix symmetric and similar to its input; one
						// side alone would change its eigenvalues.
						rotateColumns(matrix, rows, rows, j, k, cs, sn);

						rotateRows(matrix, rows, rows, j, k, cs, sn);

						// Rotate eigenvector.
						
						rotateColumns(aux, rows, rows, j, k, cs, sn);
						
						modified = true;
						
						result++;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * <p>Jacobi sweep algorithm applied jointly over several square blocks.
	 */
	private int jacobiSweepAt(double matrix[], double aux[], int rows, int blocks, double precision)
	{
		// Same loop as jacobiSweep, but each angle is chosen jointly from all blocks and applied
		// to every block.
		int  result = 0;
		
		boolean modified = true;
		
		double slope, cs, sn;
			
		// Set identity matrix.
		
		setIdentity(aux, rows);
		
		// Jacobi sweep.
		
		while (modified) {
			
			modified = false;
			
			for (int j = 0; j < rows; j++) {
				for (int k = j + 1; k < rows; k++) {
					
					slope = jacobiAngle(matrix, rows, blocks, j, k);

					if (Math.abs(slope) > precision) {
						
						cs = Math.cos(slope);
						sn = Math.sin(slope);
						
						rotateColumnBlock(matrix, rows, rows, blocks, j, k, cs, sn);
						rotateRowBlock(matrix, rows, rows, blocks, j, k, cs, sn);

						// Rotate eigenvector.
						
						rotateColumns(aux, rows, rows, j, k, cs, sn);
						
						result++;
						modified = true;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * <p>Initialize a square matrix of size <code>rows</code> to an identity matrix.
	 * 
	 * @param matrix Matrix to be initialized in column major order.
	 * @param rows   Number of rows (and columns) in the square matrix.
	 */
	private void setIdentity(double matrix[], int rows)
	{
		int  k;
		int  size = rows * rows;
		
		// Clear matrix.
		
		for (k = 0; k < size; k++) {
			matrix[k] = 0.0;
		}
		
		// Set identity elements to unity.
		
		for (k = 0; k < rows; k++) {
			matrix[k * rows + k] = 1.0;
		}
	}

	/**
	 * <p>Method to center the columns of a data matrix.
	 */
	private void centerColumns(double matrix[], int rows, int cols)
	{
		// Subtracts from each row i its mean over all cols samples. In column-major order the
		// entries of row i lie rows apart, e.g. 0, 2, 4 for row 0 with rows 2.
		double inv = 1.0 / cols;
		
		for (int i = 0; i < rows; i++) {
			
			double acc = 0.0;
			int pos0 = i;
			int pos1 = pos0 + rows * cols;

			while (pos0 < pos1) {
				acc += matrix[pos0];
				pos0 += rows;
			}
			
			acc *= inv;
			
			pos0 = i;
			pos1 = pos0 + rows * cols;

			while (pos0 < pos1) {
				matrix[pos0] -= acc;
				pos0 += rows;
			}
		}
	}

	/**
	 * <p>Method to return the whitening transformation that brings the data to unity variance.
	 * 
	 * @param aux Auxiliary matrix (must have rows * rows elements).
	 * 
	 * @param data Data matrix, in column major order, to be transformed into unity variance.
	 * 
	 * @param rows Number of rows of the data matrix.
	 * 
	 * @param cols Number of columns of the data matrix.
	 */
	private void applyWhitening(double aux[], double data[], int rows, int cols)
	{
		int j;
		
		double inv;
		// After the sweep, the diagonal of cov holds the eigenvalues. A zero or rounded-negative
		// eigenvalue, as from a constant row, scales its component to 0.
		double precision = 1.0E-12 / Math.sqrt(cols);
		
		// Calculate covariance matrix.
		
		double cov[] = new double[rows * rows];
		
		covariance(cov, data, rows, cols);
		
		// Calculate eigenvectors.
		
		jacobiSweep(cov, aux, rows, precision);
		
		// Calculate whitening vector.
		
		for (j = 0; j < rows; j++) {
			
			inv = cov[j * rows + j] > 0 ? 1.0 / Math.sqrt(cov[j * rows + j]) : 0.0;
			
			for (int i = 0; i < rows; i++) {
				// Entry i * rows + j is what multiplyInPlace reads as row j of right.
				// rotateColumns updated aux along the same entries, so row j is scaled by 1 / sqrt
				// of eigenvalue j.
				aux[i * rows + j] *= inv;
			}
		}
	}
	
	/**
	 * <p>Rotate two columns of the matrix <code>matrix</code>.
	 */
	private void rotateColumns(double matrix[], int rows, int cols, int c1, int c2, double cs, double sn)
	{
		double pp, qq;
		int    pos1 = c1;
		int    pos2 = c2;
		
		for (int i = 0; i < cols; i++) {
			
			pp = matrix[pos1];
			qq = matrix[pos2];
			
			matrix[pos1] = cs * pp - sn * qq;
			matrix[pos2] = pp * sn + qq * cs;
			
			pos1 += rows;
			pos2 += rows;
		}
	}

	/**
	 * <p>Rotate two columns in each block of the matrix <code>matrix</code>.
	 */
	private void rotateColumnBlock(double matrix[], int rows, int cols, int blocks, int c1, int c2, double cs, double sn)
	{
		double pp, qq;
		int    pos1 = c1;
		int    pos2 = c2;
		
		int blockStep = rows * cols;
		int posInit = 0;
		
		for (int block = 0; block < blocks; block++) {
			
			pos1 = c1 + posInit;
			pos2 = c2 + posInit;
			
			for (int i = 0; i < cols; i++) {
				
				pp = matrix[pos1];
				qq = matrix[pos2];
				
				matrix[pos1] = cs * pp - sn * qq;
				matrix[pos2] = pp * sn + qq * cs;
				
				pos1 += rows;
				pos2 += rows;
			}
			
			posInit += blockStep;
		}
	}
	
	/**
	 * <p>Rotate two rows of the square matrix <code>matrix</code>.
	 */
	private void rotateRows(double matrix[], int rows, int cols, int r1, int r2, double cs, double sn)
	{
		double pp, qq;
		int    pos1 = r1 * rows;
		int    pos2 = r2 * rows;
		
		for (int i = 0; i < rows; i++) {
			
			pp = matrix[pos1];
			qq = matrix[pos2];
			
			matrix[pos1] = cs * pp - sn * qq;
			matrix[pos2] = pp * sn + qq * cs;
			
			pos1++;
			pos2++;
		}
	}
	
	/**
	 * <p>Rotate two rows in each block of the matrix <code>matrix</code>.
	 */
	private void rotateRowBlock(double matrix[], int rows, int cols, int blocks, int r1, int r2, double cs, double sn)
	{
		double pp, qq;
		
		int    blockStep = rows * cols;
		int    posInit = 0;
		
		int    pos1 = r1 * rows;
		int    pos2 = r2 * rows;

		for (int block = 0; block < blocks; block++) {
			
			pos1 = r1 * rows + posInit;
			pos2 = r2 * rows + posInit;
			
			for (int i = 0; i < rows; i++) {
				
				pp = matrix[pos1];
				qq = matrix[pos2];
				
				matrix[pos1] = cs * pp - sn * qq;
				matrix[pos2] = pp * sn + qq * cs;
				
				pos1++;
				pos2++;
			}
			
			posInit += blockStep;
		}
	}

	/**
	 * <p>Method to calculate the square covariance matrix of a data matrix.
	 * 
	 * @param cov Covariance matrix (must be <code>square</code>).
	 * @param data Data matrix, in column major order, for which the covariance matrix will be calculated.
	 * @param rows Number of rows of the data matrix.
	 * @param cols Number of columns of the data matrix.
	 */
	private void covariance(double cov[], double data[], int rows, int cols)
	{
		// Accumulates with +=, so cov must be all zeros on entry. It divides by cols and expects
		// data already centered.
		int off = 0;
		double inv = 1.0 / cols;
		
		for (int k = 0; k < cols; k++) {
			for (int j = 0; j < rows; j++) {
				for (int i = j; i < rows; i++) {
					cov[j * rows + i] += data[i + off] * data[j + off];
				}
			}
			off += rows;
		}
		
		for (int j = 0; j < rows; j++) {
			for (int i = j; i < rows; i++) {
				cov[j * rows + i] = cov[j * rows + i] * inv;
				cov[i * rows + j] = cov[j * rows + i];
			}
		}
	}
	
	/**
	 * Multiplies each column of <code>left</code> by the square matrix <code>right</code>, in place.
	 * 
	 * @param left  Matrix in column major order; the result is written onto it.
	 * 
	 * @param right The square matrix applied to each column.
	 * 
	 * @param rows  Number of rows of the left and right matrix.
	 * 
	 * @param cols  Number of columns of the left matrix.
	 */
	private void multiplyInPlace(double left[], double right[], int rows, int cols)
	{
		int pX;
		int k;
		
		// One column buffer: every output entry reads the whole input column, so writing straight
		// into left would corrupt later entries.
		double result[] = new double[rows];
		
		for (int j = 0; j < cols; j++) {
			
			pX = j * rows;
			k = pX + rows;
			
			for (int i = 0; i < rows; i++) {
				double acc = 0.0;
				int pY = i;
				
				for (int p = pX; p < k; p++) {
					acc += right[pY] * left[p];
					pY += rows;
				}
				
				result[i] = acc;
			}
			
			for (int i = 0; i < rows; i++) {
				left[pX++] = result[i];
			}
		}
	}
	
	/**
	 * Calculate the fourth order cumulants of a data matrix.
	 * 
	 * @param v Fourth order tensor stacked in vector form.
	 * 
	 * @param x Data vectors, packed in column major order.
	 * 
	 * @param rows Number of rows of the data matrix or matrix of vectors.
	 * 
	 * @param cols Number of columns of the data matrix or matrix of vectors.
	 */
	private void fourthMoment(double v[], double x[], int rows, int cols)
	{
		double acc;
		int rows2 = rows * rows;
		int rows3 = rows * rows * rows;
		int rows4 = rows * rows * rows * rows;
		// Builds cum(m,n,p,q) = E[xm xn xp xq] - C(m,n)C(p,q) - C(n,p)C(m,q) - C(n,q)C(m,p), which
		// holds for zero-mean x. v is cleared here.
		double inv = 1.0 / (float) cols;
		
		double cov[] = new double[rows * rows];
		
		for (int i = 0; i < rows4; i++) {
			v[i] = 0.0f;
		}
		
		for (int i = 0; i < rows2; i++) {
			cov[i] = 0.0f;
		}
		
		for (int k = 0; k < cols; k++) {
			for (int j = 0; j < rows; j++) {
				for (int i = j; i < rows; i++) {
					cov[j * rows + i] += x[k * rows + j] * x[k * rows + i];
				}
			}
		}
			
		for (int j = 0; j < rows; j++) {
			for (int i = j; i < rows; i++) {
				cov[j * rows + i] = cov[j * rows + i] * inv;
				cov[i * rows + j] = cov[j * rows + i];
			}
		}

		// Calculate the fourth order tensor

		for (int k = 0; k < cols; k++) {
			for (int m = 0; m < rows; m++) {
				
				double a1 = x[k * rows + m];
				
				for (int n = m; n < rows; n++) {
	
					double a2 = a1 * x[k * rows + n];
					
					for (int p = n; p < rows; p++) {
						
						double a3 = a2 * x[k * rows + p];
						
						for (int q = p; q < rows; q++) {
							
							v[n * rows + m + p * rows2 + q * rows3] += a3 * x[k * rows + q];
						}
					}
				}
			}
		}
		
		// Copies the finished value to all 24 orderings of the four indices; repeated indices just
		// rewrite the same slot.
		for (int n = 0; n < rows; n++) {
			for (int m = n; m < rows; m++) {
				for (int p = m; p < rows; p++) {
					for (int q = p; q < rows; q++) {
						acc = 0.0f;
						acc += v[m * rows + n + p * rows2 + q * rows3] * inv;
						acc -= cov[m * rows + n] * cov[q * rows + p];
						acc -= cov[p * rows + n] * cov[q * rows + m];
						acc -= cov[q * rows + n] * cov[p * rows + m];
						v[m * rows + n + p * rows2 + q * rows3] = 
						v[m * rows + n + q * rows2 + p * rows3] = 
						v[n * rows + m + p * rows2 + q * rows3] = 
						v[n * rows + m + q * rows2 + p * rows3] = 
						v[p * rows + n + m * rows2 + q * rows3] = 
						v[p * rows + n + q * rows2 + m * rows3] = 
						v[n * rows + p + m * rows2 + q * rows3] = 
						v[n * rows + p + q * rows2 + m * rows3] = 
						v[q * rows + n + m * rows2 + p * rows3] = 
						v[q * rows + n + p * rows2 + m * rows3] = 
						v[n * rows + q + m * rows2 + p * rows3] = 
						v[n * rows + q + p * rows2 + m * rows3] = 
						v[p * rows + m + n * rows2 + q * rows3] = 
						v[p * rows + m + q * rows2 + n * rows3] = 
						v[m * rows + p + n * rows2 + q * rows3] = 
						v[m * rows + p + q * rows2 + n * rows3] = 
						v[q * rows + m + n * rows2 + p * rows3] = 
						v[q * rows + m + p * rows2 + n * rows3] = 
						v[m * rows + q + n * rows2 + p * rows3] = 
						v[m * rows + q + p * rows2 + n * rows3] = 
						v[q * rows + p + n * rows2 + m * rows3] = 
						v[q * rows + p + m * rows2 + n * rows3] = 
						v[p * rows + q + n * rows2 + m * rows3] = 
						v[p * rows + q + m * rows2 + n * rows3] = acc;
					}
				}
			}
		}
	}
	
	/**
	 * <p>Return the transformed data matrix.
	 * 
	 */
	public double[][] getWhitening()
	{
		return whitening;
	}
}
