package com.mivevex.app.model.favorites;

import com.mivevex.app.controller.Controller;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;

/**
 * The stored favourites, kept as a JSON list in the app's files folder, which a cache clearing
 * leaves alone. A new model reads the list as it is stored now.
 */
public class ATFavoriteJSONModel {

	public ArrayList<ATFavoriteJSONItem>	dataProvider	=	new ArrayList<ATFavoriteJSONItem>();

	public ATFavoriteJSONModel() {
		// A missing, unreadable or malformed file leaves the list empty. Items read before an
		// error stay in it.
		try {
			File file = getFile();
			if (file.exists()) {
				JSONArray list = new JSONArray(FileUtils.readFileToString(file, "UTF-8"));
				for (int i = 0; i < list.length(); i++) {
					dataProvider.add(ATFavoriteJSONItem.valueObjectFromJSON(list.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private File getFile() {
		return new File(Controller.getInstance().applicationContext.getFilesDir(), "favorites.json");
	}

	/**
	 * Adding does not write the file; saveFavorites must follow for the item to be kept.
	 */
	public void addToFavorites(ATFavoriteJSONItem item) {
		dataProvider.add(item);
	}

	public void removeFavorites(ArrayList<ATFavoriteJSONItem> removeList) {
		// The item class does not override equals, so only the very objects held in dataProvider
		// are removed, not equal-looking copies.
		dataProvider.removeAll(removeList);
		saveFavorites();
	}

	public void saveFavorites() {
		try {
			JSONArray list = new JSONArray();
			for (ATFavoriteJSONItem item : dataProvider) {
				list.put(item.toJSON());
			}
			// The whole file is rewritten from the list each time.
			FileUtils.writeStringToFile(getFile(), list.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
