/*
 * Parses news feed entries from a JSON row, list options and list meta, and works out thumbnail
 * and detail display sizes from the image dimensions. Parsing returns null when options lack a
 * key, meta lacks image_host, or the row lacks a required field. Each link is prefixed unless it
 * already starts with "http". The two size methods read Model.isTablet, so their result depends on
 * that flag when they are called. Entries sort by index, which callers set.
 */
package com.mivevex.app.model.newsfeed;

import com.mivevex.app.controller.Controller;
import com.mivevex.app.core.statics.ATAppSettings;
import com.mivevex.app.core.statics.Template;
import com.mivevex.app.model.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewsFeed list item
 */
public class ATNewsFeedListItem implements Comparable<ATNewsFeedListItem>{
    public String name;
    public String template;
    public String text;
    public ArrayList<String> links;
    public String image;
    public String image_host;
    public int image_height;
    public int image_width;
    public int id;
    public int index;


    private static Controller controller = Controller.getInstance();

    /**
     * Returns the image field as it is; image_host is kept in its own field and is not joined
     * here.
     */
    public String completeURL() {
        return this.image;
    }

    /**
     * Sets a new ATNewsFeedListItem from JSONObjects
     * @param rowObject
     */
    public static ATNewsFeedListItem valueObjectFromJSON(JSONObject rowObject, JSONObject optionsObject, JSONObject metaObject) {
        String template = "";
        String prefix = "";

        try {
            if(optionsObject != null) {
                template = optionsObject.getString("template");
                prefix = optionsObject.getString("link_prefix");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed options for ATNewsFeedListItem");
            return null;
        }

        // Meta is required for this type: a missing image_host rejects the item before the row is
        // read.
        String mImageHost = null;
        try {
            mImageHost = metaObject.getString("image_host");
        } catch (JSONException e) {
            e.printStackTrace();
            controller.debug(ATAppSettings.TAG_ERROR, "malformed meta for ATManufacturerVO");
            return null;
        }

        ATNewsFeedListItem vo = new ATNewsFeedListItem();

        try {
            vo.name = rowObject.getString("name");
            vo.links = new ArrayList<String>();
            JSONArray linkArray = rowObject.getJSONArray("link");
            for(int i=0; i<linkArray.length(); i++) {
                // Each element is cast to String, so the link array is expected to hold only
                // strings.
                String link = (String)linkArray.get(i);
                // Links starting with "http" are kept unchanged, while a relative "a.html" with
                // prefix "p/" becomes "p/a.html".
                if(link.startsWith("http")) {
                    vo.links.add(link);
                } else {
                    vo.links.add(prefix + link);
                }
            }
            vo.image = rowObject.getString("image");
            vo.id = rowObject.getInt("id");
            vo.template = rowObject.getString("template"); // if row object contains template use this
            vo.text = rowObject.getString("text");

            // parsing image host, height and width
            vo.image_host = mImageHost;

          // Sizes are read as text so that the literal "null" can map to 0, which the size methods
          // treat as unknown; any other text must parse as an int.
          String imgH = rowObject.getString("imageHeight");
          String imgW = rowObject.getString("imageWidth");
          if(imgH.equals("null") ) {
              vo.image_height = 0;
          }
          else
          {
              vo.image_height = Integer.parseInt(imgH);
          }
          if(imgW.equals("null")) {
              vo.image_width = 0;
          } else {
            vo.image_width = Integer.parseInt(imgW);
          }



            // A row template of "null" falls back to the catalog template, and then a non-empty
            // options template replaces whatever the row gave.
            if (vo.template.equals("null")) vo.template = Template.GET_CATALOG;

            // default template override
            if(template!=null && template.length()>0) vo.template = template;

        } catch (JSONException e) {
            controller.debug(ATAppSettings.TAG_ERROR, "malformed ATNewsFeedListItem " + rowObject.toString());
            e.printStackTrace();
            vo = null;
        }

        return vo;
    }

    @Override
    public int compareTo(ATNewsFeedListItem another) {
        int compareIndex = another.index;
        // Sorts ascending by index without subtraction, so there is no overflow.
        return index<compareIndex ? -1 : index>compareIndex ? 1 : 0;
    }

    /**
     * Scales the image so its width equals the box (74 on phones, 200 on tablets) and keeps the
     * height in proportion. For example, a 148x100 image on a phone gives factor 0.5 and {74, 50}.
     * When either dimension is 0, a square box is returned.
     */
    public int[] calculatedImageSize() {
        float px_box = 74.0f;
        if(Model.isTablet) px_box = 200.0f;
        int[] size;

        if(this.image_width!=0 && this.image_height!=0) {
            float factor = px_box / (float)this.image_width;
            size = new int[] {(int)Math.floor(this.image_width * factor), (int)Math.floor(this.image_height * factor)};
        } else {
            if(Model.isTablet) size = new int[] {200, 200};
            else size = new int[] {74, 74};
        }

        return size;
    }

    /**
     * Uses the same scaling for the detail view with a 300 or 356 box, e.g. 600x400 on a phone
     * gives factor 0.5 and {300, 200}. Unknown dimensions fall back to {300, 300} on both device
     * types.
     */
    public int[] calculatedDetailImageSize() {
        float px_box = 300.0f;
        if(Model.isTablet) px_box = 356.0f;
        int[] size;

        if(this.image_width!=0 && this.image_height!=0) {
            float factor = px_box / (float)this.image_width;
            size = new int[] {(int)Math.floor(this.image_width * factor), (int)Math.floor(this.image_height * factor)};
        } else {
            size = new int[] {300, 300};
        }

        return size;
    }
}
