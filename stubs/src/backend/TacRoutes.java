package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock transfers between outlets (TAC): one record of each transfer in "tac", stored when the
 * sending outlet posts it, listed to the destination outlet in the fields the app reads until it
 * is received, and given the received qty and photo on confirm. The sender's stock goes out on
 * sending, the destination's comes in on receipt.
 */
class TacRoutes {

    static void register(Backend backend) {
        backend.route("new_insert_transfer_TAC_Out", call -> {
            JSONObject tac = Backend.form(call);
            tac.put("kode_outlet_dari", tac.optString("kodeoutlet")).put("nama_outlet_dari", tac.optString("namaoutlet"))
                    .put("kodeproduk", tac.optString("kodeproduct")).put("namaproduk", tac.optString("namaproduct"))
                    .put("expired", tac.optString("exdate2")).put("nomorbukti", tac.optString("nofaktur"))
                    .put("kode_outlet_tujuan", tac.optString("kodeoutlet_tujuan"));
            backend.move(tac.getString("kodeoutlet"), tac.getString("kodeproduct"), tac.getString("exdate2"),
                    "qty_transfer_min", tac.getDouble("qty"), 0);
            return Backend.ok(backend.insert("tac", tac));
        });
        backend.route("new_get_TAC", call -> {
            List<JSONObject> waiting = new ArrayList<>();
            for (JSONObject tac : backend.findAll("tac", "kode_outlet_tujuan", call.params.get("kodeoutlet"))) {
                if (!tac.has("qty_terima")) waiting.add(tac);
            }
            return Backend.ok(waiting);
        });
        backend.route("new_insert_transfer_TAC", call -> {
            JSONObject tac = backend.find("tac", "_id", call.params.get("_idtransfer"));
            if (tac == null) return Backend.refused("No transfer " + call.params.get("_idtransfer"));
            tac.put("qty_terima", call.params.get("qty_terima")).put("foto_terima", call.params.get("foto_terima"));
            backend.move(tac.getString("kode_outlet_tujuan"), tac.getString("kodeproduk"), tac.getString("expired"),
                    "qty_transfer_plus", Double.parseDouble(call.params.get("qty_terima")), 0);
            return Backend.ok(tac);
        });
    }
}
