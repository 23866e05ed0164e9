package ctw.util;

/**
 * Each constructor sets only one field: the countdown form sets a deadline, the plain form a start
 * time, so use the methods matching the constructor.
 */
public class Ticks
//================
{
    // Used for limited duration countdown
    private long itsCountdownOver;

    // Used for open ended duration
    private long itsStartTime;

    // Constructor that sets the coutdown ticker
    public Ticks ( long theSecs )
    //---------------------------
    { itsCountdownOver = System.currentTimeMillis() + ( theSecs * 1000 ); }

    // Has the time limit for this ticker expired?
    public boolean IsCountdownOver ()
    //-------------------------------
    {
        // Still false at the exact deadline millisecond; all readings follow the system wall
        // clock.
        if ( System.currentTimeMillis() <= itsCountdownOver ) return false;

        return true;
    }

    // Constructor that just starts the ticker
    public Ticks () { itsStartTime = System.currentTimeMillis(); }

    // Aging ticker -- how many milliseconds since the ticker was created
    public long ElapsedMillis () { return System.currentTimeMillis() - itsStartTime; }

    // Aging ticker -- how many seconds since the ticker was created
    public long ElapsedSecs () { return ElapsedMillis() / 1000; }

    // Get the current time measured in milliseconds
    public static long GetTickCount ()
    //--------------------------------
    { return System.currentTimeMillis(); }
}
