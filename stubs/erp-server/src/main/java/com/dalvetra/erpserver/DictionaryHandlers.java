// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Dictionary family: typed code lists kept in the ERP (出库方式, 会员标签, 客户类型, ...).
package com.dalvetra.erpserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class DictionaryHandlers {
    private DictionaryHandlers() {
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("dictionary/getDictListByTypeName", GridHandlers.grid("dictionaries")
                .where((r, d) -> Json.str(d, "dictTypeName").equals(r.need("dictTypeName", "字典类型")))
                .fields("id", "bigGsdm", "dictTypeName", "dictValue", "isDefault", "isEffective", "remark")
                .defaults("isDefault", 0L, "isEffective", 1L).sort());
        t.put("dictionary/getDictionaryTypeList", GridHandlers.grid("dictionaryTypes").eq("modelName", "modelName").sort());
        t.put("dictionary/saveGrid", r -> {
            List<Object> saved = new ArrayList<>();
            for (Map<String, Object> add : Json.maps(r.data.get("addList"))) {
                String type = Json.str(add, "dictTypeName"), value = Json.str(add, "dictValue");
                if (type == null) throw new Req.Fail(400, "缺少必填字段：字典类型(dictTypeName)");
                if (value == null) throw new Req.Fail(400, "缺少必填字段：字典值(dictValue)");
                for (Map<String, Object> d : r.store.list("dictionaries")) {
                    if (type.equals(d.get("dictTypeName")) && value.equals(d.get("dictValue"))) throw new Req.Fail(400, "【" + value + "】已存在");
                }
                Map<String, Object> row = Json.obj("id", r.store.newId(), "bigGsdm", r.bigGsdm(), "dictTypeName", type,
                        "dictValue", value, "isDefault", 0L, "isEffective", 1L, "remark", add.get("remark") == null ? "" : add.get("remark"));
                r.store.list("dictionaries").add(row);
                saved.add(Json.copy(row));
            }
            if (saved.isEmpty()) throw new Req.Fail(400, "缺少必填字段：addList");
            return saved;
        });
    }
}
