/*
 * Builds designer list entries from a JSON row and an optional options object, and returns null on
 * malformed input. The row must supply id, name, link, template and abc_id, and the first missing
 * key aborts parsing. The link gets the options prefix, and a non-empty options template replaces
 * the row template. Entries sort by index, which callers set.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATDesignerVO implements Comparable<ATDesignerVO>{
    public String name;
    public String link;
    public String template;
    public int id;
    public int abc_id;
    public int index;

    private static Controller controller = Controller.getInstance();


    /**
     * Sets a new ATDesignerVO from JSONObjects
     * @param rowObject
     * @param optionsObject
     */
    public static ATDesignerVO valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject, JSONObject metaObject) {
        // Empty defaults mean a null optionsObject gives no prefix and no override; options that
        // are present need both keys.
        String template = "";
        String prefix = "";

        try {
            if(optionsObject != null) {
                template = optionsObject.getString("template");
                prefix = optionsObject.getString("link_prefix");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed options for ATDesignerVO");
            return null;
        }

        ATDesignerVO vo = new ATDesignerVO();

        try {
            vo.id = rowObject.getInt("id");
            vo.name = rowObject.getString("name");
            vo.link = prefix + rowObject.getString("link");
            // There is no catalog fallback here: the row template is kept even when it is the text
            // "null", and only a non-empty options template replaces it.
            vo.template = rowObject.getString("template");
            vo.abc_id = rowObject.getInt("abc_id");

            // default template override
            if(template!=null && template.length()>0) vo.template = template;

        } catch (JSONException e) {
            controller.debug(ATAppSettings.TAG_ERROR, "malformed ATDesignerVO " + rowObject.toString());
            e.printStackTrace();
            vo = null;
        }

        return vo;
    }

    @Override
    public int compareTo(ATDesignerVO another) {
        int compareIndex = another.index;
        // Sorts ascending by index without subtraction, so there is no overflow.
        return index<compareIndex ? -1 : index>compareIndex ? 1 : 0;
    }
}
