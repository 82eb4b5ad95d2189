/*
 * Turns a JSON manufacturer response into a flat display list. It passes the wording and "meta" to
 * the Controller and stores up to two filters on the shared Model. It then builds one
 * ATManufacturerVO per numbered entry of "list", sorts them, and inserts a header row before each
 * run of equal abc_id. The results go to title and dataProvider. On a JSONException the trace is
 * printed and any field not yet assigned keeps its earlier value.
 */
package com.mivevex.app.core.parser;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.model.Model;
import com.mivevex.app.model.vo.ATManufacturerVO;
import com.mivevex.app.model.voFilter.ATListFilterVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserGetManufacturerList implements IATParser {
	public String title;
	public ArrayList<ATManufacturerVO> dataProvider;
    private Model model = Model.getInstance();

	@Override
	public void parse(String jsonResult) {
		try{
			JSONObject jsonObject =new JSONObject(jsonResult);
			Controller.getInstance().parseWordingList(jsonObject);
			JSONObject meta = jsonObject.getJSONObject("meta");
			Controller.getInstance().parseMeta(meta);
			this.title = meta.getString("page_title");

            // The filter list is replaced on every call, so it ends up empty when "filters" is
            // absent or neither filter has more than one item.
            model.manufacturerFilters = new ArrayList<ATListFilterVO>();
            if(!jsonObject.isNull("filters")) {
                JSONArray filters = jsonObject.getJSONArray("filters");
                if(filters.length() > 0) {
                    // Only the first two array entries are read, as country then category, and a
                    // filter with one item or none is left out.
                    ATListFilterVO country = ATListFilterVO.valueObjectFromJSON(filters.getJSONObject(0));
                    if(country.items.size() > 1){
                        model.manufacturerFilters.add(country);
                    }
                }
                if(filters.length() > 1){
                    ATListFilterVO category = ATListFilterVO.valueObjectFromJSON(filters.getJSONObject(1));
                    if(category.items.size() > 1){
                        model.manufacturerFilters.add(category);
                    }
                }
            }
			JSONObject list = jsonObject.getJSONObject("list");
			JSONObject options = list.getJSONObject("_attributes");
			// Every value under "list", "_attributes" included, is fetched as an object before the
			// key check, so a non-object value aborts the parse; all other keys must be integers.
			Iterator<String> iter = list.keys();
			ArrayList<ATManufacturerVO> temp=new ArrayList<ATManufacturerVO>();
			while (iter.hasNext()) {
				String id = iter.next();
				JSONObject article = list.getJSONObject(id);
				if(!id.equals("_attributes")){
					ATManufacturerVO vo = ATManufacturerVO.valueObjectFromJSON(article, options, meta);
					if(vo!=null){
						vo.index=Integer.parseInt(id);
						temp.add(vo);
					}
				}
			}
			Collections.sort(temp);

			// insert a section header before each new abc group
			JSONObject jSONabcList = jsonObject.getJSONObject("abc_list");
			// abcId starts at 0, so the first item gets a header unless its abc_id is 0. counter
			// picks "abc_list" entries by position: with sorted groups 3, 3, 7 the headers come
			// from keys "0" and then "1".
			int abcId = 0;
			int counter = 0;
			ArrayList<ATManufacturerVO> rows=new ArrayList<ATManufacturerVO>();
			for (Iterator<ATManufacturerVO> iterator = temp.iterator(); iterator.hasNext();) {
				ATManufacturerVO currentVo = iterator.next();
				int currentAbcId = currentVo.abc_id;
				if(abcId != currentAbcId){
					ATManufacturerVO listItem = new ATManufacturerVO();
					listItem.index = currentVo.index;
					listItem.abc_id = currentAbcId;
					// id -1 and the ABC_ID template mark the header row; it reuses the index of
					// the first item in its group.
					listItem.id = -1;
					abcId = currentVo.abc_id;
					JSONObject abcItem = jSONabcList.getJSONObject(counter+"");
					listItem.name = abcItem.getString("name");
					listItem.image_host = "";
					listItem.logo = "";
					listItem.template = Template.ABC_ID;
					listItem.link = "";
					counter++;
					rows.add(listItem);
				}
				rows.add(currentVo);
			}
			this.dataProvider=rows;

		}catch (JSONException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
}
