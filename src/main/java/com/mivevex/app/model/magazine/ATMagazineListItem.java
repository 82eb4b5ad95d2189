/*
 * Builds magazine list entries from a JSON row and an optional options object, and returns null
 * instead of throwing when either is malformed. The options give a template for the whole list and
 * a link prefix. The row gives the title, pdf path, image and id, and its own template gives way
 * to a non-empty options template. Entries sort by index, which the parser does not set, so
 * callers assign it before sorting.
 */
package com.mivevex.app.model.magazine;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.Template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Magazine list item
 */
public class ATMagazineListItem implements Comparable<ATMagazineListItem>{
    public String name;
    public String template;
    public String link;
    public String image;
    public int id;
    public int index;

    private static Controller controller = Controller.getInstance();

    /**
     * Sets a new ATMagazineListItem from JSONObjects
     * @param rowObject
     */
    public static ATMagazineListItem valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject) {
        // Empty defaults mean a null optionsObject gives no prefix and no template override. If
        // options are present, both keys must exist or the whole item is rejected.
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

        ATMagazineListItem vo = new ATMagazineListItem();

        try {
            vo.name = rowObject.getString("title");
            // The pdf path is appended to the prefix as plain text, e.g. prefix "files/" and pdf
            // "a.pdf" give "files/a.pdf".
            vo.link = prefix + rowObject.getString("pdf");
            vo.image = rowObject.getString("image");
            vo.id = rowObject.getInt("id");
            vo.template = rowObject.getString("template"); // if row object contains template use this
            // Order matters: the row template is taken first, the text "null" falls back to the
            // catalog template, and then a non-empty options template replaces either.
            if (vo.template.equals("null")) vo.template = Template.GET_CATALOG;

            // default template override
            if(template!=null && template.length()>0) vo.template = template;

        } catch (JSONException e) {
            controller.debug(ATAppSettings.TAG_ERROR, "malformed ATMagazineListItem " + rowObject.toString());
            e.printStackTrace();
            vo = null;
        }

        return vo;
    }

    @Override
    public int compareTo(ATMagazineListItem another) {
        int compareIndex = another.index;
        // Sorts ascending by index; comparing instead of subtracting cannot overflow for extreme
        // values.
        return index<compareIndex ? -1 : index>compareIndex ? 1 : 0;
    }


}
