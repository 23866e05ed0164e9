/*
 * Negative verb codes for scripts; theirArgCount gives each verb's argument count at index -100
 * minus its code.
 */
package ctw.elmo;

class ScriptVerbs
{
	final static int	startAnim2					=	-100;
	final static int	HoldFrame2					=	-101;
	final static int	Repeat2						=	-102;
	final static int	EndRepeat0					=	-103;
	final static int	LoopMarkerChance4			=	-104;
	final static int	LoopMarker3					=	-105;
	final static int	Else0						=	-106;

	final static int [] theirArgCount = { 2, 2, 2, 0, 4, 3, 0 };
}
