/*
 * Builds video list entries from a JSON row and an optional options object, and returns null on
 * malformed input instead of throwing. The row must supply title, link, image, id and template.
 * The link gets the options prefix, and a non-empty options template overrides the row's template.
 * Entries sort by index, which callers set.
 */
package com.mivevex.app.model.video;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.Template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video list item
 */
public class ATVideoListItem implements Comparable<ATVideoListItem>{
    public String name;
    public String template;
    public String link;
    public String image;
    public int id;
    public int index;

    private static Controller controller = Controller.getInstance();

    /**
     * Sets a new ATVideoListItem from JSONObjects
     * @param rowObject
     */
    public static ATVideoListItem valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject) {
        // Empty defaults mean a null optionsObject gives an unprefixed link and keeps the row
        // template. If options are present, both keys are required or the item is rejected.
        String template = "";
        String prefix = "";

        try {
            if(optionsObject != null) {
                template = optionsObject.getString("template");
                prefix = optionsObject.getString("link_prefix");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed options for ATCatalogueListVO");
            return null;
        }

        ATVideoListItem vo = new ATVideoListItem();

        try {
            vo.name = rowObject.getString("title");
            // Plain concatenation, e.g. prefix "v/" and link "clip.mp4" give "v/clip.mp4".
            vo.link = prefix + rowObject.getString("link");
            vo.image = rowObject.getString("image");
            vo.id = rowObject.getInt("id");
            vo.template = rowObject.getString("template"); // if row object contains template use this
            // The text "null" from the row falls back to the catalog template before any options
            // override is applied.
            if (vo.template.equals("null")) vo.template = Template.GET_CATALOG;

            // default template override
            if(template!=null && template.length()>0) vo.template = template;

        } catch (JSONException e) {
            controller.debug(ATAppSettings.TAG_ERROR, "malformed ATVideoListItem " + rowObject.toString());
            e.printStackTrace();
            vo = null;
        }

        return vo;
    }

    @Override
    public int compareTo(ATVideoListItem another) {
        int compareIndex = another.index;
        // Sorts ascending by index without subtraction, so extreme values cannot overflow.
        return index<compareIndex ? -1 : index>compareIndex ? 1 : 0;
    }


}
