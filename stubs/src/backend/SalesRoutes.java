package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The sales input calls: an SPG's back-date limit, the receipt photo, the sales line. */
class SalesRoutes {

    static void register(Backend backend) {
        // the back-date limit seeded for the SPG, as the server works it out for today
        backend.route("ProsesHitungOFF", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject limit : backend.findAll("ProsesHitungOFF", "kodespg", call.params.get("kodespg"))) {
                rows.add(new JSONObject(limit.toString()).put("tanggal", Backend.now("yyyy-MM-dd")));
            }
            return Backend.ok(rows);
        });
        backend.route("insertStockOpnameFOTO", call -> Backend.ok(backend.insert("stockopname_foto", Backend.form(call))));
        // a sales line is a stock-opname row of the outlet, signed by the posted user
        backend.route("insert_SalesSTO", call -> Backend.ok(backend.stockopname(
                backend.find("users", "nik", call.params.get("user")), Backend.form(call))));
    }
}
