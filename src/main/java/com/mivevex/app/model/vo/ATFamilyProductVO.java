/*
 * Builds product records for a family view from a JSON row, options and meta. It returns null when
 * options lack template or link_prefix, meta lacks image_host, or the row lacks a key. Unlike the
 * list items, this class stores the options values on the record. The link stays unprefixed with
 * link_prefix stored beside it, and template comes from options alone. completeURL joins
 * image_host and image, and ordering follows index, which callers assign.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATFamilyProductVO implements Comparable<ATFamilyProductVO>{
    public int id;
    public int man_id;
    public String name;
    public String man_num;
    public String man_name;
    public String image;
    public String designer1;
    public String designer2;
    public String designer3;
    public String year;
    public String link;
    public String link_prefix;
    public String text;
    public String template;
    public Boolean is_new;
    public String image_host;
    /**
     * The parser does not set this flag, so it stays false unless a caller changes it.
     */
    public Boolean useCache = false;
    public int index;


    private static Controller controller = Controller.getInstance();


    /**
     * Plain concatenation with no separator added, e.g. host "h/" and image "p.jpg" give
     * "h/p.jpg".
     */
    public String completeURL() {
        return this.image_host + this.image;
    }

    /**
     * Sets a new ATFamilyProductVO from JSONObjects
     * @param rowObject
     */
    public static ATFamilyProductVO valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject, JSONObject metaObject) {
        // optionsObject is read without a null check, so callers must pass options, and both keys
        // are required.
        String template = null;
        String prefix = null;

        try {
            template = optionsObject.getString("template");
            prefix = optionsObject.getString("link_prefix");
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed options for ATFamilyProductVO");
            return null;
        }

        String mImageHost = null;
        try {
            // metaObject is also read directly, and a missing image_host key rejects the record.
            mImageHost = metaObject.getString("image_host");
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed meta for ATFamilyProductVO");
            return null;
        }

        ATFamilyProductVO vo = new ATFamilyProductVO();
        try {
            vo.id = rowObject.getInt("id");
            vo.man_id = rowObject.getInt("man_id");
            vo.name = rowObject.getString("name");
            vo.man_name = rowObject.getString("man_name");
            vo.image = rowObject.getString("image");

            // image_host stays null when meta gives an empty host.
            if (mImageHost != null && mImageHost.length() > 0) vo.image_host = mImageHost;

            vo.designer1 = rowObject.getString("designer1");
            vo.designer2 = rowObject.getString("designer2");
            vo.designer3 = rowObject.getString("designer3");

            // The text "null" for an absent designer becomes an empty string, so all three fields
            // are non-null text on a returned record.
            if(vo.designer1.equals("null")) vo.designer1 = "";
            if(vo.designer2.equals("null")) vo.designer2 = "";
            if(vo.designer3.equals("null")) vo.designer3 = "";

            vo.link = rowObject.getString("link");
            // The prefix is stored rather than applied, so whoever builds the full link must join
            // link_prefix and link.
            vo.link_prefix = prefix;
            vo.template = template;

            // Only the exact text "1" counts as new; "0", "true" or "null" all give false.
            vo.is_new = rowObject.getString("is_new").equals("1");

            String man_num = rowObject.getString("man_num");
            // The manufacturer number is normalised the same way, with "null" becoming an empty
            // string.
            if(man_num.equals("null")) man_num = "";
            vo.man_num = man_num;

            vo.year = rowObject.getString("year");
            vo.text = rowObject.getString("text");


            // year and text are normalised only after both have been read, so a missing text key
            // still aborts the whole record.
            if(vo.year.equals("null")) vo.year = "";
            if(vo.text.equals("null")) vo.text = "";


        } catch (JSONException e) {
            controller.debug(ATAppSettings.TAG_ERROR, "malformed ATFamilyProductVO");
            e.printStackTrace();
            vo = null;
        }

        return vo;
    }

    @Override
    public int compareTo(ATFamilyProductVO another) {
        int compareIndex = another.index;
        // Sorts ascending by index using comparisons, which cannot overflow.
        return index<compareIndex ? -1 : index>compareIndex ? 1 : 0;
    }
}
