package ctw.elmo;

import host.AppletHost;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the applet in the stand-in host, as the README does, and works it as a visitor would:
 * mouse events go to the applet as the window delivers them.
 */
class AppletRun
{
	static final int STATE_idle = 0, STATE_greet = 1, STATE_getAttention = 2, STATE_tickle = 3,
		STATE_wait = 4, STATE_payoff = 5, STATE_button = 6;

	AppletHost itsHost;
	MuppetEngine itsEngine;

	AppletRun(String theCodeBase, String... theParameters) throws Exception
	{
		String[] theArguments = new String[theParameters.length + 2];
		theArguments[0] = "ctw.elmo.MuppetEngine";
		theArguments[1] = theCodeBase;
		System.arraycopy(theParameters, 0, theArguments, 2, theParameters.length);
		itsHost = new AppletHost(theArguments);
		itsHost.Start();
		itsEngine = (MuppetEngine)itsHost.getComponent(0);
	}

	/**
	 * Waits for the loading screen to give way to the character.
	 */
	ElmoSprite Sprite()
	{
		WaitFor(() -> itsEngine.itsMuppetSprite != null && Get(itsEngine, "itsScreenSaver") == null, 20000);
		return itsEngine.itsMuppetSprite;
	}

	void Mouse(int theId, int theX, int theY)
	{
		int theModifiers = theId == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
		itsEngine.dispatchEvent(new MouseEvent(itsEngine, theId, System.currentTimeMillis(),
			theModifiers, theX, theY, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Moves onto the spot and clicks there. The press comes while the frame loop sleeps, as
	 * between two frames; a press in the middle of an update can go to the state instead of the
	 * buttons.
	 */
	void Click(int theX, int theY)
	{
		Mouse(MouseEvent.MOUSE_MOVED, theX, theY);
		Thread theLoop = (Thread)Get(itsEngine, "itsThread");
		WaitFor(() -> theLoop.getState() == Thread.State.TIMED_WAITING, 1000);
		Mouse(MouseEvent.MOUSE_PRESSED, theX, theY);
		Sleep(150);
		Mouse(MouseEvent.MOUSE_RELEASED, theX, theY);
	}

	/**
	 * What the applet shows, painted as the window paints it.
	 */
	BufferedImage Picture()
	{
		BufferedImage thePicture = new BufferedImage(430, 270, BufferedImage.TYPE_INT_RGB);
		itsEngine.paint(thePicture.getGraphics());
		return thePicture;
	}

	void Close()
	{
		itsEngine.stop();
		itsHost.dispose();
	}

	static boolean WaitFor(BooleanSupplier theCondition, long theMillis)
	{
		long theEnd = System.currentTimeMillis() + theMillis;
		while (!theCondition.getAsBoolean())
		{
			if (System.currentTimeMillis() > theEnd)
				return false;
			Sleep(20);
		}
		return true;
	}

	static void Sleep(long theMillis)
	{
		try { Thread.sleep(theMillis); }
		catch (InterruptedException e) {}
	}

	static Object Get(Object theObject, String theField)
	{
		try
		{
			Class theClass = theObject instanceof Class ? (Class)theObject : theObject.getClass();
			while (true)
			{
				try
				{
					Field theFound = theClass.getDeclaredField(theField);
					theFound.setAccessible(true);
					return theFound.get(theObject instanceof Class ? null : theObject);
				}
				catch (NoSuchFieldException e)
				{
					theClass = theClass.getSuperclass();
					if (theClass == null)
						throw e;
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
