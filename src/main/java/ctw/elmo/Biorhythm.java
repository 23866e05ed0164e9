/*
 * Holds a value kept in 0..99 that game code moves with SetVal, Increment, SetMin and SetMax, and
 * reads raw, scaled onto a range, or as a change over time. Each instance takes the next row from
 * a shared counter and registers with the shared BiorhythmFrame when one exists. Update repaints
 * that row when the value moved and samples a short history that GetDerivative compares against.
 * Subclasses override Update and call super first.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

import java.awt.Color;
import java.awt.Graphics;

public abstract class Biorhythm
{
    protected int itsVal;
    /**
     * Fraction carried between Increment(double) calls; after each call it lies strictly between
     * -1 and 1.
     */
    protected float itsRemainder;

    protected static BiorhythmFrame theirFrame = null;
    protected static int theirNumBiorhythms = 0;
    /**
     * Row used by Redraw, taken from theirNumBiorhythms, so instances fill rows in creation order.
     */
    private int itsDisplayIndex = -1;
    public String itsName;
    private int itsPrevVal;
    /**
     * Starts true so the first Update repaints even when the value has not moved.
     */
    private boolean itsJustChanged = true;
    private int [] itsValHistory;
    /**
     * Update calls left until the next history sample.
     */
    private int itsValHistorySampleCountdown;

    private final int cValHistorySize = 5, cValHistorySampleRate = 5;



    /**
     * Only the history is seeded from the value argument, so GetDerivative reads zero while itsVal
     * equals it; the field itsVal itself is assigned by subclasses such as CenteringBiorhythm
     * after calling super.
     */
    public Biorhythm(String itsName, int itsVal)
    {
        this.itsName = new String(itsName);
        itsDisplayIndex = theirNumBiorhythms++;
        if (theirFrame != null)
            theirFrame.Register(this);
        itsValHistory = new int[cValHistorySize];
        itsValHistorySampleCountdown = cValHistorySampleRate;
        for (int i = 0; i < cValHistorySize; i++)
            itsValHistory[i] = itsVal;
    }



    /**
     * Row 2 paints its box over y 80..110; the number is red when it differs from the value
     * recorded at the last Update and black otherwise.
     */
    public void Redraw (Graphics theGraphics)
    {
        theGraphics.setColor(Color.gray);
        theGraphics.fillRect(120, 40 + (itsDisplayIndex * 20), 30, 30);
        if (itsPrevVal == itsVal)
        {
            theGraphics.setColor(Color.black);
            itsJustChanged = false;
        }
        else
        {
            theGraphics.setColor(Color.red);
            itsJustChanged = true;
        }
        theGraphics.drawString(itsName, 10, 60 + (itsDisplayIndex * 20));
        theGraphics.drawString(String.valueOf(itsVal), 120, 60 + (itsDisplayIndex * 20));
    }



    public int GetVal()
    {
        return itsVal;
    }

    /**
     * Scales 0..99 onto 0..divisor-1: itsVal 50 with divisor 8 gives 4.
     */
    public int MapOntoRange(int divisor)
    {
        return itsVal * divisor / 100;
    }

    /**
     * With theMin 10 and theMax 30, itsVal 50 gives 20 and the top value 99 gives 29, so theMax
     * itself is not reached when it exceeds theMin.
     */
    public int MapOntoRange(int theMin, int theMax)
    {
        return itsVal * (theMax - theMin) / 100 + theMin;
    }

    public void SetVal(int theVal)
    {
        itsVal = theVal;
        if (itsVal < 0)
            itsVal = 0;
        if (itsVal > 99)
            itsVal = 99;
    }

    /**
     * Raises itsVal to theMin when below it, then clamps to 0..99; it never lowers the value
     * except by that clamp.
     */
    public void SetMin(int theMin)
    {
        if (itsVal < theMin)
            itsVal = theMin;
        if (itsVal < 0)
            itsVal = 0;
        if (itsVal > 99)
            itsVal = 99;
    }

    public void SetMax(int theMax)
    {
        if (itsVal > theMax)
            itsVal = theMax;
        if (itsVal < 0)
            itsVal = 0;
        if (itsVal > 99)
            itsVal = 99;
    }

    /**
     * Clamps after adding, so 95 plus 10 ends at 99 and 3 minus 10 ends at 0.
     */
    public void Increment(int theDelta)
    {
        itsVal += theDelta;
        if (itsVal < 0)
            itsVal = 0;
        if (itsVal > 99)
            itsVal = 99;
    }

    public void Increment(double theDelta)
    {
        // Example: adding 0.4 three times leaves itsVal alone twice, then the remainder 1.2 adds
        // one and keeps 0.2; adding -0.4 three times takes one away the same way.
        itsVal += (int)theDelta;
        // accumulate the fractional part until it adds up to a whole step
        itsRemainder += (theDelta - (int)theDelta);
        CTWUtil.assert_(itsRemainder < 2.0);
        if (itsRemainder >= 1.0)
        {
            itsVal ++;
            itsRemainder -= 1.0;
        }
        else if (itsRemainder <= -1.0)
        {
            itsVal --;
            itsRemainder += 1.0;
        }

        if (itsVal < 0)
            itsVal = 0;
        if (itsVal > 99)
            itsVal = 99;
    }

    public void Update()
    {
        if (theirFrame != null)
        {
            // itsJustChanged forces one more repaint after a change, so a number drawn red is
            // redrawn black on the next call.
            if (itsPrevVal != itsVal || itsJustChanged)
                Redraw(theirFrame.getGraphics());
        }
        itsPrevVal = itsVal;

        // The post-decrement makes the test pass on the seventh call after each reset (countdown 5
        // down to -1), so a sample is taken every seventh Update, shifting the oldest out of slot
        // 0.
        if (itsValHistorySampleCountdown-- < 0)
        {
            itsValHistorySampleCountdown = cValHistorySampleRate;
            for (int i = 1; i < cValHistorySize; i++)
                itsValHistory[i - 1] = itsValHistory[i];
            itsValHistory[cValHistorySize - 1] = itsVal;
        }
    }

    /**
     * Change since the oldest of the five samples, which lies 28 to 34 Updates back once the
     * history has filled; positive when the value has risen.
     */
    public int GetDerivative()
    {
        return itsVal - itsValHistory[0];
    }

}
