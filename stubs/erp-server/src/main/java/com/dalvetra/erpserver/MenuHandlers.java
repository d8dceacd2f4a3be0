// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Menu family: a user's menus are the permissions of the app; plus the "frequently used" list.
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MenuHandlers {
    private MenuHandlers() {
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("user/getMenuList", MenuHandlers::menusOfUser);
        t.put("user/getMenuListByAlways", r -> {
            List<Object> out = new ArrayList<>();
            List<Map<String, Object>> mine = menusOfUser(r);
            for (Object id : listOf(r.user.get("alwaysMenus"))) {
                for (Map<String, Object> m : mine) if (String.valueOf(id).equals(Json.str(m, "id"))) out.add(m);
            }
            return out;
        });
        t.put("menu/saveAlwaysMenuList", r -> {
            List<Object> ids = new ArrayList<>();
            List<Map<String, Object>> mine = menusOfUser(r);
            for (Map<String, Object> item : Json.maps(r.data.get("addList"))) {
                boolean allowed = false;
                for (Map<String, Object> m : mine) allowed |= Json.str(m, "id").equals(Json.str(item, "id"));
                if (!allowed) throw new Req.Fail(403, "没有该菜单的权限：" + Json.str(item, "menuName"));
                ids.add(Json.str(item, "id"));
            }
            r.user.put("alwaysMenus", ids);
            return null;
        });
    }

    /** All menus for a system user (isSystem 1), else the menus named in the user's "menus". */
    static List<Map<String, Object>> menusOfUser(Req r) {
        List<Object> names = listOf(r.user.get("menus"));
        boolean all = Json.num(r.user, "isSystem") == 1;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : r.store.list("menus")) {
            if (all || names.contains(m.get("menuName"))) {
                Map<String, Object> row = Json.pick(m, "id", "parentId", "menuCode", "menuName", "remark");
                row.put("parentName", r.store.nameOf("menuGroups", m.get("parentId"), "name"));
                out.add(row);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
    }
}
