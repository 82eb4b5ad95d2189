/*
 * Keeps a static registry that maps a template string to a DDNavigator entry. An entry holds
 * either a view class with a presentation type, or a selector name with parameter classes. Entries
 * are built by the navigatorWithTemplate factories, stored by the addNavigatorWithTemplate
 * methods, and read back with getNavigatorForTemplate.
 */
package com.mivevex.app.core.navigator;

import java.util.HashMap;

public class DDNavigator {

	public enum DDNavigatorViewType {
		DDNavigatorViewTypePush,
		DDNavigatorViewTypeShared,
		DDNavigatorViewTypeModal,
		DDNavigatorViewTypePrompt,
		DDNavigatorViewTypeActionSheet,
		DDNavigatorViewTypeTargetSelector
	}

    public Class<?> viewClass;
    public String template;
    public DDNavigatorViewType viewType;
	public String selector;
	public Class[] params;
	
	/**
	 * Only builds an entry and does not register it; the view type defaults to Push.
	 */
	public static DDNavigator navigatorWithTemplate(String template, Class<?> viewClass) {
    	return navigatorWithTemplate(template, viewClass, DDNavigatorViewType.DDNavigatorViewTypePush);
    }
	
	public static DDNavigator navigatorWithTemplate(String template, Class<?> viewClass, DDNavigatorViewType viewType) {
		DDNavigator obj = new DDNavigator();
		obj.viewClass = viewClass;
		obj.template = template;
		obj.viewType = viewType;
		return obj;
    }

	public static void addNavigatorWithTemplate(String template, Class<?> viewClass) {
        addNavigatorWithTemplate(template, viewClass, DDNavigatorViewType.DDNavigatorViewTypePush);
    }

	/**
	 * Created by the first add call, so getNavigatorForTemplate returns null until something is
	 * registered. Adding the same template twice replaces the earlier entry.
	 */
	public static HashMap<String, DDNavigator>items;


	public static void addNavigatorWithTemplate(String template, Class<?> viewClass, DDNavigatorViewType viewType) {
		if (items == null)
			items = new HashMap<String, DDNavigator>();
		DDNavigator item = navigatorWithTemplate(template, viewClass, viewType);
		items.put(template, item);
	}

	/**
	 * Builds a selector entry: viewClass stays null and the type is always TargetSelector.
	 */
	public static void addNavigatorWithTemplate(String template, String selector, Class[] params) {
		if (items == null)
			items = new HashMap<String, DDNavigator>();

		DDNavigator obj = new DDNavigator();
		obj.template = template;
		obj.selector = selector;
		obj.params = params;
		obj.viewType = DDNavigatorViewType.DDNavigatorViewTypeTargetSelector;

		items.put(template, obj);
	}

	public static DDNavigator getNavigatorForTemplate(String template) {

		if (items == null)
			return null;

		return items.get(template);
	}
}
