/*
 * Reuses ATListViewController under a separate class name, adding no members.
 */
package com.mivevex.app.view.groupList;

import com.mivevex.app.view.list.ATListViewController;

public class ATGroupListViewController extends ATListViewController {
}
