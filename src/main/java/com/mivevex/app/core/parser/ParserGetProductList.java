/*
 * Parses one page of a paged product list. It stores manufacturer and designer filters and the
 * total product count on the shared Model. It builds ATProductVO objects from the numbered "list"
 * entries, with indexes offset by the earlier pages, and sorts them. While more products remain,
 * it appends a row carrying a translated count text. model.currentPage is read here, so it must
 * already hold the page being parsed.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.Translate;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATProductVO;
import com.mivevex.app.model.voFilter.ATListFilterVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetProductList implements IATParser {
	public String title;
	public ArrayList<ATProductVO> dataProvider;

    private Model model = Model.getInstance();;


	@Override
	public void parse(String jsonResult) {
		try{
		JSONObject jsonObject =new JSONObject(jsonResult);
		Controller.getInstance().parseWordingList(jsonObject);

		JSONObject jListItems = jsonObject.getJSONObject("list");
		JSONObject meta = jsonObject.getJSONObject("meta");

		Controller.getInstance().parseMeta(meta);
		this.title = meta.getString("page_title");

        // The filter list is replaced on every call and stays empty when "filters" is absent.
        model.productFilters = new ArrayList<ATListFilterVO>();
        if(!jsonObject.isNull("filters")) {
            JSONArray filters = jsonObject.getJSONArray("filters");
            if(filters.length() > 0) {
                // Only the first two filters are read, as manufacturer then designer, and each is
                // kept only when it offers more than one item.
                ATListFilterVO manufacturer = ATListFilterVO.valueObjectFromJSON(filters.getJSONObject(0));
                if(manufacturer.items.size() > 1){
                    model.productFilters.add(manufacturer);
                }
            }
            if(filters.length() > 1){
                ATListFilterVO designer = ATListFilterVO.valueObjectFromJSON(filters.getJSONObject(1));
                if(designer.items.size() > 1){
                    model.productFilters.add(designer);
                }
            }
        }

        Iterator<String> iter = jListItems.keys();
		JSONObject options = jListItems.getJSONObject("_attributes");

        // The total comes from the list's "_attributes", is stored as a string there, and drives
        // the show-more decision below.
        this.model.totalProducts = Integer.parseInt(options.getString("total"));

		ArrayList<ATProductVO> temp=new ArrayList<ATProductVO>();

        // Pages are counted from 1. With 20 articles per page, page 3 gives an offset of 40, so
        // its key "0" gets index 40 and indexes run on across pages.
        int indexCorrection = 0;
        if(this.model.currentPage > 1) {
            indexCorrection = (this.model.currentPage -1) * ATAppSettings.MIVEVEX_SETTING_ARTICLES_PER_PAGE;
        }

		while (iter.hasNext()) {
			String id = iter.next();
			
			JSONObject article = jListItems.getJSONObject(id);
			if(!id.equals("_attributes")){
				ATProductVO vo = ATProductVO.valueObjectFromJSON(article, options, meta);
				if(vo!=null){
					vo.index=Integer.parseInt(id) + indexCorrection;
					temp.add(vo);
				} else {
					Controller.getInstance().debug(ATAppSettings.TAG_PARSE,"could not create vo ATProductVO");
				}
			}
		}
		Collections.sort(temp);

        // The row shows while the items of this and the earlier pages are fewer than the total.
        if(indexCorrection + temp.size() < this.model.totalProducts) {
            // For example, page 2 with 20 per page and 15 items here gives 35, which is below a
            // total of 50, so the row is shown.
            this.model.showMoreProductsCell = true;
        } else {
            this.model.showMoreProductsCell = false;
        }


        if(this.model.showMoreProductsCell) {
            ATProductVO vo = new ATProductVO();
            String showCount = Translate.__("Show count");
            // The shown count is the number of items loaded with this page.
            showCount = showCount.replace("##count##", (indexCorrection + temp.size())+"");
            showCount = showCount.replace("##total##", this.model.totalProducts+"");
            vo.name = showCount;
            // The fixed id 999999999 marks the show-more row. It is appended after sorting, so it
            // is always last, and its other fields are those of a new ATProductVO.
            vo.id = 999999999;
            temp.add(vo);
        }


		this.dataProvider=temp;
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
}
