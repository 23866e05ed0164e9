/*
 * A Biorhythm that drifts back toward a center value by one step every itsRate Updates, on top of
 * the base class repaint and history sampling.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

class CenteringBiorhythm extends Biorhythm
{
    public int itsRate;
    public int itsCenterVal;
    private int itsCount;


    public CenteringBiorhythm(String itsName, int itsVal, int itsCenterVal, int itsRate)
    {
        super(itsName, itsVal);
        CTWUtil.assert_(itsVal >= 0 && itsVal <= 99);
        CTWUtil.assert_(itsCenterVal >= 0 && itsCenterVal <= 99);
        CTWUtil.assert_(itsRate > 0);
        // The base constructor does not store the value, so it is stored here after the range
        // checks.
        this.itsVal = itsVal;
        this.itsCenterVal = itsCenterVal;
        this.itsRate = itsRate;
    }

    public void Update()
    {
        super.Update();

        // With itsRate 3, itsVal 50 and itsCenterVal 40, the third, sixth and ninth Updates give
        // 49, 48 and 47; the step comes after super.Update, so it is drawn on the following call.
        itsCount++;
        if (itsCount >= itsRate)
        {
            itsCount = 0;
            if (itsVal < itsCenterVal)
                itsVal++;
            if (itsVal > itsCenterVal)
                itsVal--;
        }
    }
}
