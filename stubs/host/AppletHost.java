/*
 * Stand-in for the browser that ran the applet, as no applet viewer is left in the JDK: shows the
 * named applet class in a window and is its AppletStub and AppletContext.
 *
 *   java -cp target/classes host.AppletHost ctw.elmo.MuppetEngine <code base> [name=value ...]
 *
 * The code base is a folder or a URL; each name=value argument is an applet parameter.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletHost extends Frame implements AppletStub, AppletContext
{
	private Applet itsApplet;
	private URL itsCodeBase;
	private Hashtable<String, String> itsParameters = new Hashtable<String, String>();

	public static void main(String[] theArguments) throws Exception
	{
		new AppletHost(theArguments).Start();
	}

	public AppletHost(String[] theArguments) throws Exception
	{
		super(theArguments[0]);
		String theCodeBase = theArguments[1].contains(":/") ? theArguments[1]
			: new File(theArguments[1]).getAbsoluteFile().toURI().toString();
		itsCodeBase = new URL(theCodeBase.endsWith("/") ? theCodeBase : theCodeBase + "/");
		for (int i = 2; i < theArguments.length; i++)
		{
			int theEquals = theArguments[i].indexOf('=');
			itsParameters.put(theArguments[i].substring(0, theEquals).toLowerCase(),
				theArguments[i].substring(theEquals + 1));
		}
		itsApplet = (Applet)Class.forName(theArguments[0]).getDeclaredConstructor().newInstance();
		itsApplet.setStub(this);
		// the applet keeps the size it asked for, as on a page
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(itsApplet);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent theEvent)
			{
				itsApplet.stop();
				itsApplet.destroy();
				System.exit(0);
			}

			// as a browser did on leaving the page and coming back to it
			public void windowIconified(WindowEvent theEvent)
			{
				itsApplet.stop();
			}

			public void windowDeiconified(WindowEvent theEvent)
			{
				itsApplet.start();
			}
		});
	}

	/**
	 * Shows the window, then starts the applet as a browser did.
	 */
	public void Start()
	{
		setVisible(true);
		itsApplet.init();
		itsApplet.start();
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return itsCodeBase; }
	public URL getCodeBase() { return itsCodeBase; }
	public String getParameter(String theName) { return itsParameters.get(theName.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }

	public void appletResize(int theWidth, int theHeight)
	{
		Insets theInsets = getInsets();
		itsApplet.setSize(theWidth, theHeight);
		setSize(theWidth + theInsets.left + theInsets.right, theHeight + theInsets.top + theInsets.bottom);
		validate();
	}

	// AppletContext
	public Image getImage(URL theURL) { return Toolkit.getDefaultToolkit().getImage(theURL); }
	public void showStatus(String theStatus) { System.out.println("status: " + theStatus); }
	public AudioClip getAudioClip(URL theURL) { return null; }
	public Applet getApplet(String theName) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(itsApplet)); }
	public void showDocument(URL theURL) {}
	public void showDocument(URL theURL, String theTarget) {}
	public void setStream(String theKey, InputStream theStream) {}
	public InputStream getStream(String theKey) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
