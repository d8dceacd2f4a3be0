// Part of the stand-in for the ERP server the app talks to (the real one can't be had here).
// Analysis family: top-N charts with daily series per product group, store and salesman, and the
// statements (profit, assets, cash) computed from sales, stock, money and ledger facts.
package com.dalvetra.erpserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AnalysisHandlers {
    private AnalysisHandlers() {
    }

    /** How a chart groups facts: the group id (sent back on drill-down) and its label. */
    interface Dim {
        String[] of(Req r, Map<String, Object> f);
    }

    static void register(Map<String, Req.Handler> t) {
        t.put("saleAssiAnalysis/wxReportProductSale", r -> chart(r, "productSale", (q, f) -> {
            String gt = q.s("groupType") == null ? "fullName" : q.s("groupType");
            switch (gt) {
                case "brand": return new String[]{Json.str(f, "brandId"), Json.str(f, "brandName")};
                case "category": return new String[]{Json.str(f, "categoryCode"), Json.str(f, "categoryName")};
                case "name": return new String[]{Json.str(f, "productName"), Json.str(f, "productName")};
                case "TopLevelCategoryName": {
                    String code = String.valueOf(f.get("categoryCode"));
                    return new String[]{code.substring(0, Math.min(2, code.length())), Json.str(f, "topCategoryName")};
                }
                default: return new String[]{Json.str(f, "productId"), Json.str(f, "productFullName")};
            }
        }));
        t.put("saleAssiAnalysis/wxReportCompanySale", r -> chart(r, "companySale", (q, f) -> new String[]{Json.str(f, "companyId"), Json.str(f, "companyName")}));
        t.put("saleAssiAnalysis/wxReportSalesmanSale", r -> chart(r, "salesmanSale", (q, f) -> new String[]{Json.str(f, "salesId"), Json.str(f, "salesName")}));
        t.put("saleAssiQuery/wxReportCompanyPerformanceSummary", r -> {
            List<Map<String, Object>> facts = facts(r);
            double profit = Query.sum(facts, "profit");
            List<Object> out = new ArrayList<>();
            out.add(Json.obj("qty", (long) Query.sum(facts, "qty"), "amount", Query.sum(facts, "amount"), "saleProfit", profit,
                    "netProfit", profit - money(r, "EXPENSE") + money(r, "INCOME")));
            return out;
        });
        t.put("saleAssiAnalysis/wxReportProfit", r -> {
            double retail = 0, wsa = 0;
            for (Map<String, Object> f : facts(r)) {
                if ("零售".equals(f.get("saleType"))) retail += Json.num(f, "profit");
                else wsa += Json.num(f, "profit");
            }
            double in = money(r, "INCOME"), out = money(r, "EXPENSE");
            List<Object> rows = new ArrayList<>();
            rows.add(Json.obj("retailProfit", retail, "wsaProfit", wsa, "transOutProfit", 0L, "custInsurRebateProfit", 0L,
                    "suppInsurRebateProfit", 0L, "costAdjustProfit", 0L, "saleProfit", retail + wsa, "otherIncomes", in, "otherOut", out,
                    "netProfit", retail + wsa + in - out));
            return rows;
        });
        t.put("saleAssiAnalysis/wxReportAsset", r -> {
            List<Object> rows = new ArrayList<>();
            rows.add(assets(r, r.s("acctCompanyId"), r.s("queryDate")));
            return rows;
        });
        t.put("saleAssiAnalysis/wxReportCash", r -> {
            String acct = acctOf(r);
            List<Object> banks = new ArrayList<>();
            double total = 0;
            for (Map<String, Object> a : r.store.list("accounts")) {
                if (acct != null && !acct.equals(Json.str(a, "acctCompanyId"))) continue;
                double bal = balance(r, a, r.s("queryDate"));
                total += bal;
                banks.add(Json.obj("accountId", a.get("id"), "accountName", a.get("name"), "cash", bal));
            }
            List<Object> rows = new ArrayList<>();
            rows.add(Json.obj("cash", total, "banks", banks));
            return rows;
        });
        t.put("asserts/reportAsserts", r -> {
            Map<String, Object> a = assets(r, acctOf(r), r.s("dateEnd"));
            List<Object> rows = new ArrayList<>();
            rows.add(line(1, "资产合计", a.get("totalAsset"), "", 1, "1"));
            rows.add(line(2, "现金", a.get("cash"), "1", 1, "1"));
            rows.add(line(2, "银行存款", a.get("bank"), "1", 2, "1"));
            rows.add(line(2, "库存商品", a.get("inventoryCost"), "1", 3, "1"));
            rows.add(line(2, "应收账款", a.get("receivable"), "1", 4, "1"));
            rows.add(line(1, "负债合计", a.get("totalDebt"), "", 1, "2"));
            rows.add(line(2, "应付账款", a.get("payable"), "1", 1, "2"));
            rows.add(line(1, "净资产", a.get("netAsset"), "", 1, "3"));
            return rows;
        });
        t.put("asserts/reportProfits", r -> {
            double retailIn = 0, wsaIn = 0, retailCost = 0, wsaCost = 0;
            for (Map<String, Object> f : facts(r)) {
                if ("零售".equals(f.get("saleType"))) {
                    retailIn += Json.num(f, "amount");
                    retailCost += Json.num(f, "costAmount");
                } else {
                    wsaIn += Json.num(f, "amount");
                    wsaCost += Json.num(f, "costAmount");
                }
            }
            double in = money(r, "INCOME"), out = money(r, "EXPENSE"), gross = retailIn + wsaIn - retailCost - wsaCost;
            List<Object> rows = new ArrayList<>();
            rows.add(line(1, "销售收入", retailIn + wsaIn, "", 1, "1"));
            rows.add(line(2, "零售收入", retailIn, "1", 1, "1"));
            rows.add(line(2, "批发收入", wsaIn, "1", 2, "1"));
            rows.add(line(1, "销售成本", retailCost + wsaCost, "", 1, "2"));
            rows.add(line(2, "零售成本", retailCost, "1", 1, "2"));
            rows.add(line(2, "批发成本", wsaCost, "1", 2, "2"));
            rows.add(line(1, "销售毛利", gross, "", 1, "3"));
            rows.add(line(2, "零售毛利", retailIn - retailCost, "1", 1, "3"));
            rows.add(line(2, "批发毛利", wsaIn - wsaCost, "1", 2, "3"));
            rows.add(line(1, "其他收入", in, "", 1, "4"));
            rows.add(line(1, "费用支出", out, "", 1, "5"));
            rows.add(line(1, "净利润", gross + in - out, "", 1, "6"));
            return rows;
        });
    }

    /** Sale facts of the analysis filters: dates, company (code or id), sale type, product and warehouse. */
    static List<Map<String, Object>> facts(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : r.facts().sales()) {
            if (!Query.dates(r, f.get("businessDate")) || !Query.company(r, "companyBiz", f.get("companyId"))) continue;
            if (!Query.in(r.s("saleType"), f.get("saleType")) || !Query.product(r, "productBiz", f.get("productId"))) continue;
            if (!Query.warehouse(r, "warehouseBiz", f.get("warehouseId"))) continue;
            out.add(f);
        }
        return out;
    }

    /**
     * A chart: facts grouped by the dimension with the measure of "type" (amount1; amount2 the
     * second measure of salesmen). With topN: data[0] = {totalSale, <groups> (top N + 其他),
     * daySale}; without topN (the "others" screens): the groups after the top 5, paged.
     */
    private static Object chart(Req r, String groupsKey, Dim dim) {
        int type = r.i("type", 2);
        boolean salesmen = "salesmanSale".equals(groupsKey), stores = "companySale".equals(groupsKey);
        List<Map<String, Object>> facts = facts(r);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> f : facts) {
            String[] g = dim.of(r, f);
            String id = g[0] == null ? "" : g[0];
            Map<String, Object> row = null;
            for (Map<String, Object> x : groups) if (id.equals(x.get("id"))) row = x;
            if (row == null) groups.add(row = Json.obj("id", id, "name", g[1] == null ? "未指定" : g[1], "qty", 0.0, "amount1", 0.0, "amount2", 0.0));
            add(r, row, f, type, salesmen, stores);
        }
        if (stores && type == 4) {   // net profit: less the company's expenses, plus its other incomes, of the period
            for (Map<String, Object> g : groups) {
                double net = money(r, "INCOME", Json.str(g, "id"), null) - money(r, "EXPENSE", Json.str(g, "id"), null);
                g.put("amount1", Json.num(g, "amount1") + net);
                g.put("amount2", Json.num(g, "amount2") + net);
            }
        }
        Query.sort(groups, "-amount1", "-qty", "name");
        if (type == 1) Query.sort(groups, "-qty", "name");
        for (Map<String, Object> g : groups) g.put("qty", (long) Json.num(g, "qty"));
        if (!r.has("topN")) {
            return Query.page(r, new ArrayList<>(groups.subList(Math.min(5, groups.size()), groups.size())));
        }
        int top = r.i("topN", 5);
        List<Map<String, Object>> shown = new ArrayList<>(groups.subList(0, Math.min(top, groups.size())));
        if (groups.size() > top) {
            Map<String, Object> other = Json.obj("id", "其他", "name", "其他", "qty", 0L, "amount1", 0.0, "amount2", 0.0);
            for (Map<String, Object> g : groups.subList(top, groups.size())) {
                other.put("qty", (long) (Json.num(other, "qty") + Json.num(g, "qty")));
                other.put("amount1", Json.num(other, "amount1") + Json.num(g, "amount1"));
                other.put("amount2", Json.num(other, "amount2") + Json.num(g, "amount2"));
            }
            shown.add(other);
        }
        List<Object> days = new ArrayList<>();
        LocalDate start = LocalDate.parse(r.s("dateStart") == null ? Store.today() : r.s("dateStart"));
        LocalDate end = LocalDate.parse(r.s("dateEnd") == null ? Store.today() : r.s("dateEnd"));
        for (LocalDate d = start; !d.isAfter(end) && days.size() < 92; d = d.plusDays(1)) {
            Map<String, Object> day = Json.obj("name", d.format(Store.DAY).substring(5), "date", d.format(Store.DAY), "qty", 0.0, "amount1", 0.0, "amount2", 0.0);
            for (Map<String, Object> f : facts) if (d.format(Store.DAY).equals(f.get("businessDate"))) add(r, day, f, type, salesmen, stores);
            if (stores && type == 4) {   // and each day those companies' expenses and other incomes of that day, so the days add up to the total
                for (Map<String, Object> g : groups) {
                    double net = money(r, "INCOME", Json.str(g, "id"), d.format(Store.DAY)) - money(r, "EXPENSE", Json.str(g, "id"), d.format(Store.DAY));
                    day.put("amount1", Json.num(day, "amount1") + net);
                    day.put("amount2", Json.num(day, "amount2") + net);
                }
            }
            day.put("qty", (long) Json.num(day, "qty"));
            days.add(day);
        }
        double total = 0, total2 = 0;
        for (Map<String, Object> g : groups) {
            total += type == 1 ? Json.num(g, "qty") : Json.num(g, "amount1");
            total2 += Json.num(g, "amount2");
        }
        List<Object> out = new ArrayList<>();
        out.add(Json.obj("totalSale", total, "totalSale2", total2, groupsKey, shown, "daySale", days));
        return out;
    }

    /** Adds one fact to a chart row: qty, and amount1/amount2 by the chart's type. */
    private static void add(Req r, Map<String, Object> row, Map<String, Object> f, int type, boolean salesmen, boolean stores) {
        double amount = Json.num(f, "amount"), profit = Json.num(f, "profit");
        double a1, a2;
        if (type == 3 && salesmen) {
            Map<String, Object> pol = LookupHandlers.commission(r.store, Json.str(f, "productId"), Json.str(f, "companyId"), Json.str(f, "businessDate"));
            // amount1 the commission on cost (成本提成), amount2 the examined one (考核提成), as 业绩 reports them.
            a1 = pol == null ? 0 : profit * Json.num(pol, "costRateComms") / 100;
            a2 = pol == null ? 0 : Json.num(f, "qty") * Json.num(pol, "fixedComms") + amount * Json.num(pol, "rateComms") / 100;
        } else if (type == 3 || type == 4) {
            a1 = profit;
            a2 = profit;
        } else {
            a1 = type == 1 ? Json.num(f, "qty") : amount;
            a2 = a1;
        }
        row.put("qty", Json.num(row, "qty") + Json.num(f, "qty"));
        row.put("amount1", Json.num(row, "amount1") + a1);
        row.put("amount2", Json.num(row, "amount2") + a2);
    }

    /** Other incomes (INCOME) or expenses (EXPENSE) of the period and company. */
    private static double money(Req r, String billType) {
        return money(r, billType, null, null);
    }

    /** The same for one company (companyId), or for the request's companyBiz when null; of one day only when day is given. */
    private static double money(Req r, String billType, String companyId, String day) {
        double s = 0;
        for (Map<String, Object> b : r.store.list("bills")) {
            if (!billType.equals(b.get("billType")) || !Bills.effective(b) || !Query.dates(r, b.get("businessDate"))) continue;
            if (day != null && !Query.between(Json.str(b, "businessDate"), day, day)) continue;
            if (companyId == null ? Query.company(r, "companyBiz", b.get("companyId")) : companyId.equals(Json.str(b, "companyId"))) s += Json.num(b, "amounts");
        }
        return s;
    }

    private static String acctOf(Req r) {
        if (r.s("acctCompanyId") != null) return r.s("acctCompanyId");
        String code = r.s("companyBiz.companyCode");
        Map<String, Object> c = code == null ? null : r.store.find("companies", "gsdm", code);
        return c == null ? null : Json.str(c, "acctCompanyId");
    }

    static double balance(Req r, Map<String, Object> account, String asOf) {
        double bal = Json.num(account, "openingBalance");
        for (Map<String, Object> c : r.facts().cash()) {
            if (Json.str(account, "id").equals(Json.str(c, "accountId")) && (asOf == null || Json.str(c, "businessDate").compareTo(asOf) <= 0)) {
                bal += Json.num(c, "amount");
            }
        }
        return bal;
    }

    /** Assets of an accounting company (null = all) on a day: money by account kind, stock at cost, receivables, payables. */
    private static Map<String, Object> assets(Req r, String acct, String asOf) {
        double cash = 0, bank = 0, stock = 0, receivable = 0, payable = 0;
        for (Map<String, Object> a : r.store.list("accounts")) {
            if (acct != null && !acct.equals(Json.str(a, "acctCompanyId"))) continue;
            if ("cash".equals(Json.str(a, "kind"))) cash += balance(r, a, asOf);
            else bank += balance(r, a, asOf);
        }
        for (Map<String, Object> st : r.facts().stock(asOf)) {
            if (acct == null || acct.equals(r.store.nameOf("companies", st.get("companyId"), "acctCompanyId"))) stock += Json.num(st, "costAmount");
        }
        // Receivables and payables of the accounting company's own bills only, like its money and stock.
        Map<String, Double> owed = new HashMap<>();
        for (Map<String, Object> e : r.facts().ledger()) {
            if (asOf != null && Json.str(e, "businessDate").compareTo(asOf) > 0) continue;
            if (acct != null && !acct.equals(r.store.nameOf("companies", e.get("companyId"), "acctCompanyId"))) continue;
            owed.merge(Json.str(e, "partnerId"), Json.num(e, "receivableIncrease") - Json.num(e, "receivableReduce")
                    - Json.num(e, "payableIncrease") + Json.num(e, "payableReduce"), Double::sum);
        }
        for (double bal : owed.values()) {
            if (bal > 0) receivable += bal;
            else payable -= bal;
        }
        double total = cash + bank + stock + receivable;
        return Json.obj("inventoryCost", stock, "bank", bank, "cash", cash, "receivable", receivable, "totalAsset", total,
                "payable", payable, "totalDebt", payable, "netAsset", total - payable);
    }

    private static Map<String, Object> line(int level, String name, Object value, String needTab, int no, String first) {
        // Summary rows carry no needTab: the app shows the rows without one when details are hidden.
        return Json.obj("keyLevel", (long) level, "keyName", name, "value", Json.num(value), "needTab", needTab.isEmpty() ? null : needTab,
                "levelTwoNo", (long) no, "firstLevelNo", first);
    }
}
