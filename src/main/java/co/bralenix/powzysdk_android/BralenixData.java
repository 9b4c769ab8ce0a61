/*
 * Loads the SDK's bundled images by name from resources beside this class and decodes them into
 * bitmaps.
 */
package co.bralenix.powzysdk_android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's own images, shipped as PNG resources beside this class.
 */
public class BralenixData
{
	public Bitmap getLoadingImage()
	{
		return getImage("loading.png");
	}

	public Bitmap getCongratulationImage()
	{
		return getImage("congratulation.png");
	}

	public Bitmap getSorryImage()
	{
		return getImage("sorry.png");
	}

	public Bitmap getCancleImage()
	{
		return getImage("cancel.png");
	}

	/**
	 * Only closing the stream can throw IOException here, and that case yields null instead of a
	 * bitmap.
	 */
	private Bitmap getImage(String name)
	{
		try (InputStream is = BralenixData.class.getResourceAsStream(name))
		{
			return BitmapFactory.decodeStream(is);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
