/*
 * Plain record of one animation's frame span, neutral span and flags.
 */
package ctw.elmo;

class AnimInfo
{
	int			startFrame;
	int			endFrame;
	int			startNeutral;
	int			endNeutral;
	boolean		canBeTransition;
	boolean		isUberscript;
	boolean		isLoaded;
}
