/*
 * Holds the game state byte that the game reads and switches, and transposes rectangular int
 * matrices.
 */
package cyvomex;

public final class MatrixUtil 
{
	public static byte gameState = 0;

	public static int[][] transpose(int[][] basematrix)
    {
        
		int row, col;
        row = basematrix.length;
        // Width comes from the last row; a 2x3 input gives a 3x2 result, and an empty matrix
        // throws here.
        col = basematrix[row-1].length;
        
        int[][] transm = new int[col][row];

        for(int z = 0; z < row; z++) 
        {
        	for(int t = 0; t < col; t++) 
        	{
        		transm[t][z] = basematrix[z][t];
        	}
        }

    return transm;

    }
	
}
