/*
 * Tracks a best size so far with the list of partition indices behind it; Update sets a new size
 * and appends its index, and Sort orders the indices ascending.
 */
package ctw.util;

class PartitionInfo
//=================
{
	int itsMinSize;

	IntVector itsPartitions;

	PartitionInfo ( int theInitialIndex, int theInitialMinSize )
	{
		itsMinSize = theInitialMinSize;
		itsPartitions = new IntVector( 100 );
		itsPartitions.addInt( theInitialIndex );
	}

	PartitionInfo ( PartitionInfo theBaseline )
	{
		itsMinSize = theBaseline.itsMinSize;
		// Cloning the vector lets Updates on the copy leave the baseline's list as it was.
		itsPartitions = ( IntVector )theBaseline.itsPartitions.clone();
	}

	public void Update ( int theIndex, int theMinSize )
	{
		itsMinSize = theMinSize;
		itsPartitions.addInt( theIndex );
	}

	public void Sort ()
	{
		for ( int i = 0; i  < itsPartitions.size(); i ++ )
			for ( int j = i; j < itsPartitions.size(); j ++ )
				if ( itsPartitions.intAt( i ) > itsPartitions.intAt( j ) )
					itsPartitions.swap( i, j );

	}
}
