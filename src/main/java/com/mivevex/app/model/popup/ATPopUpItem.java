/*
 * Maps a popup JSON object onto a plain holder and reads every key in its own try block. A missing
 * or mistyped key therefore leaves only that field at its default (0 or null), and parsing goes on
 * with the next key. For a non-null input the method always returns an object, never null. For
 * link, link_prefix and template, the text "null" becomes a real null, so callers test those
 * fields with == null.
 */
package com.mivevex.app.model.popup;

import org.json.JSONException;
import org.json.JSONObject;

public class ATPopUpItem {
    public int id;
    public int count;
    public int detailId;

    public String title;
    public String text;
    public String link;
    public String linkPrefix;
    public String template;
    public String leaveAppMessage;

    public static ATPopUpItem valueObjectFromJson(JSONObject popupObject) {
        ATPopUpItem popup = new ATPopUpItem();

        try {
            popup.id = popupObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            popup.count = popupObject.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            popup.detailId = popupObject.getInt("detailId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            popup.title = popupObject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            popup.text = popupObject.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            popup.link = popupObject.getString("link");
            // Turning "null" into null here makes a popup without a link look the same as one
            // whose key was missing.
            if(popup.link.equals("null")) popup.link = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            popup.linkPrefix = popupObject.getString("link_prefix");
            if(popup.linkPrefix.equals("null")) popup.linkPrefix = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            popup.template = popupObject.getString("template");
            if(popup.template.equals("null")) popup.template = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Unlike the link fields, leave_app_message, title and text keep the text "null" if
            // that is what the JSON holds.
            popup.leaveAppMessage = popupObject.getString("leave_app_message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return popup;
    }
}
