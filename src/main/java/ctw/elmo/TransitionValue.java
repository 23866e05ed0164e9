/*
 * Holds a sequence of int indices, at most MAX_NUM_TRANSITIONS long, together with its length. One
 * sequence can be built from two others, either appended in order or reversed with every entry
 * negated.
 */
package ctw.elmo;

public class TransitionValue
{
	static final int MAX_NUM_TRANSITIONS = 20;
	private int index[];
	private int count;

	/**
	 * Leaves index null, so Count returns 0 and Index throws. Combining with this object still
	 * works, because its count of 0 skips the copy loops.
	 */
	public TransitionValue(  )
	{
		count = 0;
	}

	public TransitionValue( int inIndex0 )
	{
		index = new int[MAX_NUM_TRANSITIONS];
		index[0] = inIndex0;
		count = 1;
	}

	public TransitionValue( int inIndex0, int inIndex1 )
	{
		index = new int[MAX_NUM_TRANSITIONS];
		index[0] = inIndex0;
		index[1] = inIndex1;
		count = 2;
	}

	public TransitionValue( int inIndex0, int inIndex1, int inIndex2 )
	{
		index = new int[MAX_NUM_TRANSITIONS];
		index[0] = inIndex0;
		index[1] = inIndex1;
		index[2] = inIndex2;
		count = 3;
	}

	/**
	 * Together the two counts must fit in 20 entries, or the copy runs past the array. Backward
	 * example: (1,2) with (3) gives (-3,-2,-1).
	 */
	public TransitionValue( TransitionValue inVal0, TransitionValue inVal1, boolean inForward )
	{
		index = new int[MAX_NUM_TRANSITIONS];

		if( inForward )
		{
			for( int iii=0; iii<inVal0.count; iii++ )
			{
				index[iii] = inVal0.index[iii];
			}
			for( int iii=0; iii<inVal1.count; iii++ )
			{
				index[iii+inVal0.count] = inVal1.index[iii];
			}
		}
		else
		{
			for( int iii=0; iii<inVal1.count; iii++ )
			{
				index[iii] = -inVal1.index[inVal1.count - iii - 1];
			}
			for( int iii=0; iii<inVal0.count; iii++ )
			{
				index[iii+inVal1.count] = -inVal0.index[inVal0.count - iii - 1];
			}
		}
		count = inVal0.count + inVal1.count;
	}

	public int Count()
	{
		return count;
	}

	public int Index( int inIndex )
	{
		return index[inIndex];
	}
};
