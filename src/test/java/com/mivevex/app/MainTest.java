package com.mivevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.skin.Skin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startUnpacksAndParsesTheBundledSkin() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		File skinDir = new File(main.getFilesDir(), "skin_" + ATAppSettings.MIVEVEX_SETTING_DEALER_ID);
		assertTrue(new File(skinDir, "skin.xml").exists());
		assertTrue(new File(skinDir, "home/config.json").exists());
		assertEquals(Color.rgb(0x2E, 0x5D, 0x8C), Skin.getInstance().getColorByKey(Skin.NAVIGATIONBAR_COLOR, Skin.NAVIGATIONBAR_COLOR_ALPHA));
	}
}
