/*
 * Builds QR list entries from a JSON row and an optional options object. It returns null when the
 * input is malformed, or when the entry needs the back camera and none is found. The final
 * template is chosen first (row value, catalog fallback for "null", then the options override) and
 * only then checked for scanner or reader. This order means an options template decides whether
 * the drop happens. Entries sort by index, which callers set.
 */
package com.mivevex.app.model.qritem;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.ATCameraDetector;
import com.mivevex.app.core.statics.Template;

import org.json.JSONException;
import org.json.JSONObject;

public class ATQrListItem implements Comparable<ATQrListItem> {
    public String link;
    public String template;
    public int index;

    private static Controller controller = Controller.getInstance();

    /**
     * Sets a new ATQrListItem from JSONObjects
     * @param rowObject
     * @param optionsObject
     */
    public static ATQrListItem valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject) {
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

        ATQrListItem vo = new ATQrListItem();

        try {
            vo.link = prefix + rowObject.getString("link");
            vo.template = rowObject.getString("template"); // if row object contains template use this
            if (vo.template.equals("null")) vo.template = Template.GET_CATALOG;

            // default template override
            if(template!=null && template.length()>0) vo.template = template;

            // scanner and reader items are dropped when there is no back camera
            if(vo.template.equals(Template.GET_SCANNER) || vo.template.equals(Template.GET_READER)) {
                // Queried every time a scanner or reader item is parsed; a negative id is the case
                // treated as no back camera.
                int camera = ATCameraDetector.getBackCameraId();
                if(camera<0) vo = null;
            }

        } catch (JSONException e) {
            controller.debug(ATAppSettings.TAG_ERROR, "malformed ATQrListItem " + rowObject.toString());
            e.printStackTrace();
            vo = null;
        }
        // Callers get null both for malformed rows and for camera-less drops, and cannot tell the
        // two apart.
        return vo;
    }

    @Override
    public int compareTo(ATQrListItem another) {
        int compareIndex = another.index;
        // Sorts ascending by index; the comparison avoids the overflow that subtraction could
        // cause.
        return index<compareIndex ? -1 : index>compareIndex ? 1 : 0;
    }
}
