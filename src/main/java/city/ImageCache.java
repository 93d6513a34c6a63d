/*
 * Caches up to 50 decoded images keyed by an integer id, and decodes the supplied bytes only on a
 * miss. A miss fills the first empty slot or, when every slot is taken, overwrites a slot chosen
 * through app.getRandom.
 */
package city;

import javax.microedition.lcdui.Image;

public class ImageCache
{
	private Main app = null;

	private Image[] images = new Image[50];
	private int[] imageIds = new int[50];

	//--------------------------------------------------------------------------
	public ImageCache(Main app)
	{
		this.app = app;
	}

	//--------------------------------------------------------------------------
	public Image getCachedImage(int imageId, byte[] imageData)
	{
		int i, freeIndex = -1;
		Image image;
		for (i = 0; i < images.length; i ++)
		{
			image = images[i];
			if (image == null)
			{
				if (freeIndex == -1) freeIndex = i;
				continue;
			}
			// Ids are compared only for occupied slots, so the zeros in unused imageIds entries
			// never match.
			if (imageId == imageIds[i]) return image;
		}

		image = loadImage(imageData);
		// A failed decode is not cached, so the next call with the same id tries decoding again.
		if (image != null)
		{
			if (freeIndex == -1) freeIndex = app.getRandom(imageIds.length);
			images[freeIndex] = image;
			imageIds[freeIndex] = imageId;
		}
		return image;
	}

	//--------------------------------------------------------------------------
	public static Image loadImage(byte[] pamImageData)
	{
		Image image = null;
		try
		{
			if (pamImageData == null) return null;
			image = Image.createImage(pamImageData, 0, pamImageData.length);
		}
		catch (Exception ex) {}
		return image;
	}

}
