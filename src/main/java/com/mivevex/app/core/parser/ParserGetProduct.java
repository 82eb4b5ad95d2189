/*
 * Parses a single product response. The "item" object becomes an ATFamilyVO kept in family, and
 * its gallery becomes dataProvider. The "tabbar_list" entries inside "meta" become sorted toolbar
 * items stored on the shared Model. Wording and meta go to the Controller first.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATFamilyVO;
import com.mivevex.app.model.vo.ATProductGalleryVO;
import com.mivevex.app.model.vo.ATToolbarVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetProduct implements IATParser {
	public ArrayList<ATProductGalleryVO> dataProvider;
    public ATFamilyVO family;

    private Model model = Model.getInstance();;

	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		Controller.getInstance().parseWordingList(jsonObject);

		JSONObject jListItems = jsonObject.getJSONObject("item");
		JSONObject meta = jsonObject.getJSONObject("meta");
		
		Controller.getInstance().parseMeta(meta);

        // "tabbar_list" is read before the family is built, so a response without it fails before
        // family and dataProvider are set.
        JSONObject list = meta.getJSONObject("tabbar_list");

		ATFamilyVO vo = ATFamilyVO.valueObjectFromJSON(jListItems, null, meta);
        this.family = vo;

		// dataProvider refers to the same list object as family.gallery.
		this.dataProvider=vo.gallery;

        Iterator<String> iter = list.keys();
        ArrayList<ATToolbarVO> temp=new ArrayList<ATToolbarVO>();
        while (iter.hasNext()) {
            String id = iter.next();
            JSONObject mainNav = list.getJSONObject(id);
            // Tab keys are not used as indexes; the order comes only from ATToolbarVO's compareTo.
            if(!id.equals("_attributes")){
                ATToolbarVO toolbarItem = ATToolbarVO.valueObjectFromJSON(mainNav);
                if(toolbarItem!=null){
                    temp.add(toolbarItem);
                }
            }
        }
        Collections.sort(temp);
        // The Model toolbar is replaced only when every tab entry has been read, so an earlier
        // failure leaves the previous toolbar in place.
        this.model.toolbar=temp;
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
}
