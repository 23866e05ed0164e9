/*
 * A value between 0 and 99 that moves one step every itsRate updates and reverses direction at
 * either bound.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

class PeriodicBiorhythm extends Biorhythm
{
	public int itsRate;
	private int itsAdd;
	private int itsCount;

	public PeriodicBiorhythm( String name, int val, int rate )
	{
		super( name, val );
		itsVal = val;
		itsRate = rate;
		CTWUtil.assert_( val >= 0 && val <= 99 );
		CTWUtil.assert_( itsRate > 0 );

		itsCount = 0;
		// The starting direction is random.
		itsAdd = (Math.random() > 0.5) ? -1 : +1;
	}

	public void Update()
	{
		super.Update();
		itsCount++;
		if ( itsCount >= itsRate )
		{
			itsCount = 0;
			itsVal += itsAdd;
			// At a bound the value is clamped and the direction flips, so 99 plus 1 becomes 99,
			// then 98 after the next step.
			if ( itsVal > 99 )
			{
				CTWUtil.assert_(itsAdd == 1);
				itsVal = 99;
				itsAdd *= -1;
			}
			if ( itsVal < 0 )
			{
				CTWUtil.assert_(itsAdd == -1);
				itsVal = 0;
				itsAdd *= -1;
			}
		}
	}		
}
