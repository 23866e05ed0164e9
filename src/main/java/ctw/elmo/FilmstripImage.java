/*
 * Draws one frame cut from a tall strip image. The frame's y offset, width and height come from
 * FilmstripImageLoader's static tables by index at construction, and the strip itself is fetched
 * from the loader on each Draw. Draw clips the Graphics to the frame's box and draws the whole
 * strip shifted up so only that frame shows.
 */
package ctw.elmo;

import ctw.util.CTWUtil;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

public class FilmstripImage {
	int itsImageIndex;
	Rectangle itsSrcRect;
	private FilmstripImageLoader itsFilmstripImageLoader;
	public int itsWidth, itsHeight;

	public FilmstripImage(int theImageIndex,
			FilmstripImageLoader theFilmstripImageLoader) {
		CTWUtil.assert_(theFilmstripImageLoader != null);
		itsFilmstripImageLoader = theFilmstripImageLoader;
		itsImageIndex = theImageIndex;
		// Frames are stacked vertically in the strip, so x is 0 and only y varies.
		itsSrcRect = new Rectangle(0,
				FilmstripImageLoader.theirFilmstripYOffset[itsImageIndex],
				FilmstripImageLoader.theirFilmstripItemWidth[itsImageIndex],
				FilmstripImageLoader.theirFilmstripItemHeight[itsImageIndex]);

		itsWidth = FilmstripImageLoader.theirFilmstripItemWidth[itsImageIndex];
		itsHeight = FilmstripImageLoader.theirFilmstripItemHeight[itsImageIndex];
	}

	public void Draw(Graphics theGraphics, int theX, int theY,
			ImageObserver theParent) {
		Image theSourceImage = itsFilmstripImageLoader
				.GetSourceImage(itsImageIndex);
		// A missing strip draws nothing.
		CTWUtil.assert_(theSourceImage != null);
		if (theSourceImage == null)
			return;

		// clip to this frame, then shift the strip up so the frame lands at (theX, theY)
		theGraphics.clipRect(theX, theY, itsSrcRect.width, itsSrcRect.height);
		// With a frame at strip y 120 drawn at (10, 30), the strip's top goes to y -90, putting
		// row 120 at 30. The clip is not restored afterward, so later drawing on this Graphics
		// stays inside the frame box.
		theGraphics.drawImage(theSourceImage, theX, -itsSrcRect.y + theY,
				theParent);
	}
}
