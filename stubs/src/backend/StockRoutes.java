package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stock reports: the stock-control detail (each outlet's products, stock of all expiries
 * against the outlet's SSL, seeded in "ssl"), its header (the outlets with products over SSL, and
 * how many), the user's outlets as the MenaraAPI "outlets" list, and the user's sales against target
 * ("insentifspg") of the last three months.
 */
class StockRoutes {

    static void register(Backend backend) {
        backend.route("laporan_stock_control_detail", call -> Backend.ok(detail(backend)));
        backend.route("laporan_stock_control_header", call -> {
            Map<String, JSONObject> header = new LinkedHashMap<>();
            for (JSONObject row : detail(backend)) {
                if (row.getDouble("jmlstok") <= row.getDouble("jmlssl")) continue;
                JSONObject outlet = header.get(row.getString("kodeoutlet"));
                if (outlet == null) {
                    outlet = new JSONObject().put("kodeoutlet", row.get("kodeoutlet")).put("namaoutlet", row.get("namaoutlet"))
                            .put("jumlah", 0).put("keterangan", "Over SSL");
                    header.put(row.getString("kodeoutlet"), outlet);
                }
                outlet.put("jumlah", outlet.getInt("jumlah") + 1);
            }
            return Backend.ok(new ArrayList<>(header.values()));
        });
        backend.route("insentifspg", call -> {
            Calendar oldest = Calendar.getInstance();
            oldest.add(Calendar.MONTH, -2);
            String from = new SimpleDateFormat("yyyyMM").format(oldest.getTime()), to = Backend.now("yyyyMM");
            List<JSONObject> months = new ArrayList<>();
            for (JSONObject row : backend.findAll("insentifspg", "createdBy", call.auth[0])) {
                String periode = row.getString("periode");
                if (periode.compareTo(from) >= 0 && periode.compareTo(to) <= 0) months.add(row);
            }
            return Backend.ok(months);
        });
        backend.route("outlets", call -> {
            JSONObject profile = call.user.getJSONObject("profile");
            return Backend.ok(backend.outletsOf(profile.getString("niplama"), profile.optString("kodejabatanJABATAN")));
        });
    }

    private static List<JSONObject> detail(Backend backend) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject outlet : backend.collection("outlets")) {
            String kode = outlet.getString("kodeOUTLETS");
            Map<String, Double> stock = new LinkedHashMap<>();
            for (JSONObject row : backend.stockOf(kode)) stock.merge(row.getString("kode_produk"), row.getDouble("qty_akhir"), Double::sum);
            Map<String, Double> ssl = new LinkedHashMap<>();
            for (JSONObject row : backend.findAll("ssl", "kodeoutlet", kode)) {
                ssl.put(row.getString("kodeproduct"), row.getDouble("ssl"));
                stock.putIfAbsent(row.getString("kodeproduct"), 0.0);
            }
            for (Map.Entry<String, Double> product : stock.entrySet()) {
                JSONObject p = backend.find("products", "kodePRODUCTS", product.getKey());
                double jmlssl = ssl.getOrDefault(product.getKey(), 0.0);
                rows.add(new JSONObject().put("kodeoutlet", kode).put("namaoutlet", outlet.optString("namaOUTLETS"))
                        .put("kodeproduct", product.getKey()).put("namaproduct", p == null ? "" : p.optString("namaPRODUCTS"))
                        .put("jmlssl", Backend.number(jmlssl)).put("jmlstok", Backend.number(product.getValue()))
                        .put("keterangan", product.getValue() > jmlssl ? "Over SSL" : "").put("namaleader", outlet.optString("leaderOUTLETS")));
            }
        }
        return rows;
    }
}
