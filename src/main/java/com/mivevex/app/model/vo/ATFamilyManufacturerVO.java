/*
 * Builds one manufacturer record from a JSON row after checking the options and reading the image
 * host from meta. Malformed options, a missing image_host, a null row or any missing row key
 * yields null. Each string field read from the row turns the text "null" into an empty string, so
 * a returned record never carries that text in those fields. image_host is handled differently: it
 * stays null when meta gives an empty host.
 */
package com.mivevex.app.model.vo;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class ATFamilyManufacturerVO {
    public int id;
    public String name;
    public String name_add;
    public String street;
    public String zip_box;
    public String zip;
    public String city;
    public String country;
    public String phone;
    public String fax;
    public String logo;
    public String link_homepage;
    public String image_host;

    private static Controller controller = Controller.getInstance();

    /**
     * Sets a new ATFamilyManufacturerVO from JSONObjects
     * @param rowObject
     */

    public static ATFamilyManufacturerVO valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject, JSONObject metaObject) {
        // options are only validated, their values are not used
        try {
            if(optionsObject != null) {
                optionsObject.getString("template");
                optionsObject.getString("link_prefix");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed options for ATFamilyManufacturerVO");
            return null;
        }

        // A missing image_host key in meta rejects the record before the row is looked at.
        String mImageHost = null;
        try {
            mImageHost = metaObject.getString("image_host");
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed meta for ATFamilyManufacturerVO");
            return null;
        }

        ATFamilyManufacturerVO vo = new ATFamilyManufacturerVO();
        // A null row gives null here instead of an exception, but only after options and meta have
        // passed.
        if(rowObject != null) {

            try {
                // Row keys are read in order, and the first missing key aborts parsing. For
                // example, a row without "fax" yields null even though the earlier fields were
                // already filled.
                vo.id = rowObject.getInt("id");
                vo.name = rowObject.getString("name");
                if (vo.name.equals("null")) vo.name = "";
                vo.name_add = rowObject.getString("name_add");
                if (vo.name_add.equals("null")) vo.name_add = "";
                vo.street = rowObject.getString("street");
                if (vo.street.equals("null")) vo.street = "";
                vo.zip_box = rowObject.getString("zip_box");
                if (vo.zip_box.equals("null")) vo.zip_box = "";
                vo.zip = rowObject.getString("zip");
                if (vo.zip.equals("null")) vo.zip = "";
                vo.city = rowObject.getString("city");
                if (vo.city.equals("null")) vo.city = "";
                vo.country = rowObject.getString("country");
                if (vo.country.equals("null")) vo.country = "";
                vo.phone = rowObject.getString("phone");
                if (vo.phone.equals("null")) vo.phone = "";
                vo.fax = rowObject.getString("fax");
                if (vo.fax.equals("null")) vo.fax = "";
                vo.logo = rowObject.getString("logo");
                if (vo.logo.equals("null")) vo.logo = "";
                vo.link_homepage = rowObject.getString("link_homepage");
                if (vo.link_homepage.equals("null")) vo.link_homepage = "";



                // An empty host leaves image_host null instead of storing an empty string.
                if (mImageHost != null && mImageHost.length() > 0) vo.image_host = mImageHost;


            } catch (JSONException e) {
                // Unlike the list item parsers, this log message does not include the row.
                controller.debug(ATAppSettings.TAG_ERROR, "malformed ATFamilyManufacturerVO");
                e.printStackTrace();
                vo = null;
            }
        } else {
            vo = null;
        }

        return vo;
    }
}
