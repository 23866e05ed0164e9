/*
 * A Biorhythm constructed with a value asserted to lie within 0 to 99, stored in itsVal.
 */
package ctw.elmo;

import ctw.util.CTWUtil;


class StaticBiorhythm extends Biorhythm
{
    public StaticBiorhythm( String inName, int inVal )
	{
		super( inName, inVal );
		CTWUtil.assert_( inVal >= 0 && inVal <= 99 );
		itsVal = inVal;
	}

	public void Update()
	{
		super.Update();
	}


}
