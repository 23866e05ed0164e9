package ctw.elmo;

import java.awt.Frame;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Debug window in which every registered biorhythm shows its name and live value, one row each;
 * Biorhythm.Update redraws a row through getGraphics whenever its value changes.
 */
public class BiorhythmFrame extends Frame
{
	private Vector itsBiorhythms = new Vector();

	public BiorhythmFrame()
	{
		super("Biorhythms");
		setBounds(440, 0, 200, 140);
		setVisible(true);
	}

	public void Register(Biorhythm theBiorhythm)
	{
		itsBiorhythms.addElement(theBiorhythm);
		repaint();
	}

	public void paint(Graphics theGraphics)
	{
		for (int i = 0; i < itsBiorhythms.size(); i++)
			((Biorhythm)itsBiorhythms.elementAt(i)).Redraw(theGraphics);
	}
}
