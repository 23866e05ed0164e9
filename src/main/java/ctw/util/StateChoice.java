/*
 * Keeps a fixed list of one to seven ints and picks one of them at random. Every constructor fills
 * the list and then calls Shuffle, so an index is chosen before construction ends. Shuffle draws
 * an index in 0 to length minus 1 and redraws until it differs from the current one, so with two
 * or more entries two shuffles in a row never land on the same index. GetChoice returns the entry
 * at that index; equal values in the list can still repeat.
 */
package ctw.util;

public class StateChoice
//======================
{
  private int[] itsList;
  /**
   * The first Shuffle takes any drawn index, since no index equals -1.
   */
  private int itsChoice = -1; // no valid choice yet

  /**
   * The internal array itself is returned, so a caller that writes into it changes the choices.
   */
  public int[] GetList () { return itsList; }

  public int GetChoice ()
  //---------------------
  {
    // Holds once a constructor has run, because each one ends with Shuffle.
    CTWUtil.assert_( itsChoice >= 0 && itsChoice < itsList.length );
    return itsList[ itsChoice ];
  }

  public int Shuffle ()
  //-------------------
  {
    // With a single entry no draw is made: that entry is the choice.
    if ( itsList.length > 1 )
    {
      do
      {
		// aLen is one less than the entry count, so aLen plus 1 below is the count itself.
		int aLen = itsList.length - 1;
		CTWUtil.assert_( aLen > 0 );

		// Math.random is below 1, so the product truncates to at most the last index; with 3
		// entries a draw of 0.7 gives 2.1, which becomes index 2.
		int aChoice = ( int )( Math.random() * ( aLen + 1 ) );
		
		// A draw equal to the current index is dropped and the loop draws again.
		if ( aChoice != itsChoice )
		{
          itsChoice = aChoice;
          break;
    	}
      } while ( true );
    }
    else
      itsChoice = 0;
    // With one entry the index is set to 0 directly, since a redraw could never find a different
    // index.
    return GetChoice();
  }

  /**
   * Each constructor sizes the list to its argument count, keeps the arguments in the order given,
   * then shuffles once.
   */
  public StateChoice ( int theChoice0 )
  //-----------------------------------
  {
    itsList = new int[ 1 ];
    itsList[ 0 ] = theChoice0;
    Shuffle();
  }

  public StateChoice ( int theChoice0, int theChoice1 )
  //---------------------------------------------------
  {
    itsList = new int[ 2 ];
    itsList[ 0 ] = theChoice0;
    itsList[ 1 ] = theChoice1;
    Shuffle();
  }

  public StateChoice ( int theChoice0, int theChoice1, int theChoice2 )
  //--------------------------------------------------------------------
  {
    itsList = new int[ 3 ];
    itsList[ 0 ] = theChoice0;
    itsList[ 1 ] = theChoice1;
    itsList[ 2 ] = theChoice2;
    Shuffle();
  }

  public StateChoice ( int theChoice0, int theChoice1, int theChoice2, int theChoice3 )
  //-----------------------------------------------------------------------------------
  {
    itsList = new int[ 4 ];
    itsList[ 0 ] = theChoice0;
    itsList[ 1 ] = theChoice1;
    itsList[ 2 ] = theChoice2;
    itsList[ 3 ] = theChoice3;
    Shuffle();
  }

  public StateChoice (
    int theChoice0,
    int theChoice1,
    int theChoice2,
    int theChoice3,
    int theChoice4 )
  //-----------------------------------------------------------------------------------
  {
    itsList = new int[ 5 ];
    itsList[ 0 ] = theChoice0;
    itsList[ 1 ] = theChoice1;
    itsList[ 2 ] = theChoice2;
    itsList[ 3 ] = theChoice3;
    itsList[ 4 ] = theChoice4;
    Shuffle();
  }

  public StateChoice (
    int theChoice0,
    int theChoice1,
    int theChoice2,
    int theChoice3,
    int theChoice4,
    int theChoice5 )
  //-----------------------------------------------------------------------------------
  {
    itsList = new int[ 6 ];
    itsList[ 0 ] = theChoice0;
    itsList[ 1 ] = theChoice1;
    itsList[ 2 ] = theChoice2;
    itsList[ 3 ] = theChoice3;
    itsList[ 4 ] = theChoice4;
    itsList[ 5 ] = theChoice5;
    Shuffle();
  }

  public StateChoice (
    int theChoice0,
    int theChoice1,
    int theChoice2,
    int theChoice3,
    int theChoice4,
    int theChoice5,
    int theChoice6 )
  //-----------------------------------------------------------------------------------
  {
    itsList = new int[ 7 ];
    itsList[ 0 ] = theChoice0;
    itsList[ 1 ] = theChoice1;
    itsList[ 2 ] = theChoice2;
    itsList[ 3 ] = theChoice3;
    itsList[ 4 ] = theChoice4;
    itsList[ 5 ] = theChoice5;
    itsList[ 6 ] = theChoice6;
    Shuffle();
  }
}
