/*
 * Builds the option list for a state picker from a JSON reply, adding a "Please select" entry that
 * stands for no choice. The list is exposed through getDataProvider for code that works with
 * IATOptionParser, and wording and meta sections go to the shared Controller first.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.vo.ATOptionVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * State parser helper
 * 
 *
 */
public class ParserGetState implements IATParser, IATOptionParser {
	/**
	 * Data provider
	 */
	public ArrayList<ATOptionVO> dataProvider;

	public void parse(String jsonResult) {
		try {
			JSONObject json = new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(json);
			JSONObject states = json.getJSONObject("list");
			JSONObject meta = json.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);
			Iterator<String> it = states.keys();			
			ArrayList<ATOptionVO> list = new ArrayList<ATOptionVO>();
			while (it.hasNext()) {
				String key = it.next();
				// Unlike the other list parsers, the key is handed to the option factory as text
				// instead of being parsed into an index here.
				if (!key.equals("_attributes")) {
					JSONObject obj = states.getJSONObject(key);
					ATOptionVO vo = ATOptionVO.valueObjectFromJSON(obj, key);					
					if (vo != null) {
						list.add(vo);
					}					
				}
			}
			// add 'Please select' entry at the top
			ATOptionVO select = new ATOptionVO();
			// The placeholder gets -1 for both index and id; its final place is decided by the
			// sort below and the option objects' ordering, not by this insertion.
			select.index = -1;
			select.id = -1;
			select.name = Translate.__("Please select");
			list.add(0, select);
			Collections.sort(list);
			this.dataProvider = list;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError ex) {
			ex.printStackTrace();
		}
	}

	public List<?> getDataProvider() {
		return this.dataProvider;
	}

}
