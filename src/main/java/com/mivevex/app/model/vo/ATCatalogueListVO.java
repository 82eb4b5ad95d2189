/*
 * Builds catalogue list entries from a JSON row and an optional options object. It returns null on
 * malformed input, and also for scanner or reader entries when no back camera is found. The
 * template is resolved in a fixed order (row value, catalog fallback for "null", non-empty options
 * override) before the camera check. Because of that order, the template from options decides
 * whether the entry is kept. Links get the options prefix, and entries sort by index, which
 * callers set.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ATCameraDetector;
import com.mivevex.app.core.statics.Template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogue list item
 */
public class ATCatalogueListVO implements Comparable<ATCatalogueListVO>{
    public String name;
    public String template;
    public String link;
    public int index;

    private static Controller controller = Controller.getInstance();

    /**
     * Sets a new ATCatalogueListVO from JSONObjects
     * @param rowObject
     */
    public static ATCatalogueListVO valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject) {
        // Empty defaults mean a null optionsObject gives no prefix and no override; options that
        // are present must hold both keys.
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

        ATCatalogueListVO vo = new ATCatalogueListVO();

        try {
            vo.name = rowObject.getString("name");
            // Plain concatenation, e.g. prefix "c/" and link "list" give "c/list".
            vo.link = prefix + rowObject.getString("link");
            vo.template = rowObject.getString("template"); // if row object contains template use this
            if (vo.template.equals("null")) vo.template = Template.GET_CATALOG;

            // default template override
            if(template!=null && template.length()>0) vo.template = template;

            // scanner and reader items are dropped when there is no back camera
            if(vo.template.equals(Template.GET_SCANNER) || vo.template.equals(Template.GET_READER)) {
                // A negative id is the case the code treats as no back camera, and the entry is
                // then returned as null.
                int camera = ATCameraDetector.getBackCameraId();
                if(camera<0) vo = null;
            }

        } catch (JSONException e) {
            controller.debug(ATAppSettings.TAG_ERROR, "malformed ATCatalogueListVO " + rowObject.toString());
            e.printStackTrace();
            vo = null;
        }

        // A null result can mean either a malformed row or a dropped camera entry.
        return vo;
    }

    @Override
    public int compareTo(ATCatalogueListVO another) {
        int compareIndex = another.index;
        // Sorts ascending by index using comparisons, so it cannot overflow.
        return index<compareIndex ? -1 : index>compareIndex ? 1 : 0;
    }


}
