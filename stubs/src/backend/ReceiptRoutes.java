package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Goods sent from head office to the outlets. Collection "penerimaan": one shipped line a
 * document, in the columns GetPenerimaan answers (statusterima 0 until the outlet receives or
 * rejects it; a line seeded with no tanggal is taken as shipped today). Collection "fmodetail":
 * the shipment lines the MenaraAPI form lists to the SPG (createdBy) for confirmation.
 * Receiving a line moves the outlet's stock.
 */
class ReceiptRoutes {

    static void register(Backend backend) {
        backend.route("GetPenerimaan", call -> {
            List<JSONObject> lines = new ArrayList<>();
            for (JSONObject line : backend.findAll("penerimaan", "kodeoutlet", call.params.get("kodeoutlet"))) {
                if (!line.has("tanggal")) line.put("tanggal", Backend.now("yyyy-MM-dd"));
                if (line.getString("tanggal").replace("-", "").startsWith(call.params.get("periode"))) lines.add(line);
            }
            return Backend.ok(lines);
        });
        backend.route("FMODetail", call -> lines(backend, call.params, null));
        backend.route("SetFMODetailTerima", call -> lines(backend, call.params, line -> {
            Map<String, String> p = call.params;
            if (!line.getString("kodeproduk").equals(p.get("kodebarang")) || !line.getString("exdate").equals(p.get("exdate"))
                    || !line.getString("statusterima").equals("0")) return;
            line.put("statusterima", p.get("statusterima")).put("noteterima", p.get("noteterima"))
                    .put("nipterima", p.get("nip")).put("namaterima", p.get("nama"));
            if (p.get("statusterima").equals("DITERIMA")) backend.move(p.get("kodeoutlet"), p.get("kodebarang"), p.get("exdate"), "qty_in", qty(p.get("qty")), 0);
        }));
        // a confirmation moves the difference between the received qty and what was received before
        backend.route("fmodetail", call -> {
            JSONObject line = call.auth.length > 2 ? backend.find("fmodetail", "_id", call.auth[2]) : null;
            if (line != null) backend.move(line.getString("kodeoutlet"), line.getString("FMO_kodeBARANG"), line.getString("exdateFMODETAIL"),
                    "qty_in", qty(call.params.get("qty_terima")) - qty(line.optString("qty_terima")), 0);
            return backend.standard("fmodetail", call, Backend.form(call));
        });
    }

    interface Receive {
        void line(JSONObject line) throws JSONException;
    }

    /**
     * The lines of one shipment (spb, suratjalan) to an outlet, after the given change to each; a
     * copy taken under the lock, as the app's save and its reload come at the same time.
     */
    private static JSONObject lines(Backend backend, Map<String, String> p, Receive receive) throws JSONException {
        synchronized (backend) {
            List<JSONObject> lines = new ArrayList<>();
            for (JSONObject line : backend.findAll("penerimaan", "kodeoutlet", p.get("kodeoutlet"))) {
                if (!line.optString("nofaktur").equals(p.get("spb")) || !line.optString("suratjalan").equals(p.get("suratjalan"))) continue;
                if (receive != null) receive.line(line);
                lines.add(line);
            }
            return new JSONObject(Backend.ok(lines).toString());
        }
    }

    private static double qty(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
