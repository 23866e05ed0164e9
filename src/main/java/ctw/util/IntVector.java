/*
 * A Vector holding ints boxed as Integer, with helpers to add one or many, read one back, swap two
 * and copy all out as an int array in order; CalculateOptimalPartition gathers its cut lines in
 * one and returns them through getInts.
 */
package ctw.util;

import java.util.Vector;

public class IntVector extends Vector
//===================================
{
    public IntVector( int size ) { super( size ); }
	public void addInt( int i ) { addElement( new Integer( i ) ); }
	public void addInts( int[] i )
	//----------------------------
	{ for ( int j = 0; j < i.length; j ++ ) addElement( new Integer( i[ j ] ) ); }
	public int intAt( int i ) { return ( ( Integer )elementAt( i ) ).intValue(); }
	public void setIntAt( int i, int item ) { setElementAt( new Integer( i ), item ); }
	public void swap( int index1, int index2 )
	//----------------------------------------
	{
		// The value at index2 is saved first because the next line overwrites that slot.
		int tmp = intAt( index2 );
		setElementAt( elementAt( index1 ), index2 );
		setElementAt( new Integer( tmp ), index1 );
	}
    public int[] getInts ()
    //---------------------
    {
        int[] aRet = new int[ size() ];

        for ( int i = 0; i < size(); i++ ) aRet[ i ] = intAt( i );

        return aRet;
    }
}
