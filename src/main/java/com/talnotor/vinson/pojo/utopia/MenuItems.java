/*
 * Wraps a list of MenuItem entries in a field named `MenuItems`. The field starts with a list from
 * ListUtils.newList before any assignment.
 */
package com.talnotor.vinson.pojo.utopia;


import com.app.common.base.util.ListUtils;
import java.util.List;

public class MenuItems {

    public List<MenuItem> MenuItems = ListUtils.newList();

}
